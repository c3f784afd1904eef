// Stand-in for the native tunnel library (libbox): the paths and flags Libbox.setup takes.
package io.nekohasekai.libbox

class SetupOptions {
    var basePath: String = ""
    var workingPath: String = ""
    var tempPath: String = ""
    var fixAndroidStack: Boolean = false
}
