/*
 * Registers a backend factory singleton that creates EnterpriseSubstrateLLVMBackend instances, but
 * only in builds where the LLVM backend option is enabled.
 */
package com.oracle.svm.enterprise.llvm;

import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.annotate.AutomaticFeature;
import com.oracle.svm.core.graal.code.SubstrateBackend;
import com.oracle.svm.enterprise.core.SubstrateBackendFactory;

import org.graalvm.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.hosted.Feature;

@AutomaticFeature
public class EnterpriseLLVMFeature implements Feature {
    @Override
    public boolean isInConfiguration(IsInConfigurationAccess access) {
        return SubstrateOptions.useLLVMBackend();
    }

    @Override
    public void afterRegistration(AfterRegistrationAccess access) {
        // The factory is added during afterRegistration, so it is already in place when later
        // build stages look it up in ImageSingletons; each createBackend call builds a new backend
        // over the providers it is given.
        ImageSingletons.add(SubstrateBackendFactory.class, new SubstrateBackendFactory() {
            @Override
            public SubstrateBackend createBackend(Providers providers) {
                return new EnterpriseSubstrateLLVMBackend(providers);
            }
        });
    }
}
