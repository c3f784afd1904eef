/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package io.nekohasekai.sfa;

public final class Application_ComponentTreeDeps {
}
