/*
 * Extends the LLVM backend only to swap in its own node builder, so every graph it compiles is
 * lowered by EnterpriseSubstrateNodeLLVMBuilder.
 */
package com.oracle.svm.enterprise.llvm;

import com.oracle.svm.core.graal.llvm.LLVMGenerator;
import com.oracle.svm.core.graal.llvm.NodeLLVMBuilder;
import com.oracle.svm.core.graal.llvm.SubstrateLLVMBackend;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.phases.util.Providers;

public class EnterpriseSubstrateLLVMBackend extends SubstrateLLVMBackend {
    public EnterpriseSubstrateLLVMBackend(Providers providers) {
        super(providers);
    }

    @Override
    public NodeLLVMBuilder newNodeLLVMBuilder(StructuredGraph graph, LLVMGenerator gen) {
        // Each call creates a fresh builder for one graph, passing this backend's runtime
        // configuration along with the graph and generator.
        return new EnterpriseSubstrateNodeLLVMBuilder(graph, gen, getRuntimeConfiguration());
    }
}
