/*
 * Single-method contract for injecting an Application; SingletonC below implements it.
 */
package io.nekohasekai.sfa;

public interface Application_GeneratedInjector {
    void injectApplication(Application application);
}
