package io.nekohasekai.sfa.database

/** The kind of a profile and the path of its config file. */
class TypedProfile {
    enum class Type {
        Local,
    }

    var type: Type = Type.Local
    /**
     * Empty means no config file, and ProfileManager.delete deletes no file.
     */
    var path: String = ""
}
