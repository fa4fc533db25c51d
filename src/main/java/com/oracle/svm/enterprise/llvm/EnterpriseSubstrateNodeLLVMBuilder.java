/*
 * Extends the LLVM node builder so that, when profile use has been requested, the generated LLVM
 * function carries its method's profiled entry count. All of this happens once in the constructor,
 * after the superclass setup, through the generator's IR builder.
 */
package com.oracle.svm.enterprise.llvm;

import com.oracle.svm.core.graal.llvm.LLVMGenerator;
import com.oracle.svm.core.graal.llvm.NodeLLVMBuilder;
import com.oracle.svm.core.graal.llvm.util.LLVMIRBuilder;
import com.oracle.svm.core.graal.meta.RuntimeConfiguration;
import com.oracle.svm.enterprise.hosted.aotprofiling.AOTProfileSupport;
import com.oracle.svm.enterprise.hosted.pgo.PGOFeature;
import com.oracle.svm.hosted.meta.HostedMethod;

import java.util.Optional;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.nativeimage.ImageSingletons;

public class EnterpriseSubstrateNodeLLVMBuilder extends NodeLLVMBuilder {
    EnterpriseSubstrateNodeLLVMBuilder(StructuredGraph graph, LLVMGenerator generator, RuntimeConfiguration configuration) {
        super(graph, generator, configuration);

        final LLVMIRBuilder builder = generator.getBuilder();

        /* Attach the profiled entry count of the method as function metadata. */
        if (PGOFeature.options.ProfilesUse.hasBeenSet()) {
            AOTProfileSupport profileSupport = ImageSingletons.lookup(AOTProfileSupport.class);
            // graph.method() must be a HostedMethod, or the cast throws ClassCastException; a
            // method with no recorded count gives an empty Optional and gets no metadata.
            Optional<Long> entryCount = profileSupport.getEntryCount((HostedMethod) graph.method());
            if (entryCount.isPresent()) {
                // For example, a recorded count of 1200 becomes a long constant wrapped in a
                // function entry count node and attached under the "prof" kind.
                builder.setFunctionMetadata("prof", builder.functionEntryCount(builder.constantLong(entryCount.get())));
            }
        }
    }
}
