// Stand-in for the native tunnel library (libbox): its object-reference bridge. Every engine
// object holds a reference number here until the app releases it with destroyRef.
package go

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Seq {
    @Volatile
    internal var context: Context? = null
        private set

    private val refs = ConcurrentHashMap<Int, Any>()
    private val nextRefnum = AtomicInteger(1)

    @JvmStatic
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /** Releases the engine's reference to an object; using the object afterwards is a fault. */
    @JvmStatic
    fun destroyRef(refnum: Int) {
        refs.remove(refnum)
    }

    internal fun track(obj: Any): Int = nextRefnum.getAndIncrement().also { refs[it] = obj }

    internal fun isLive(refnum: Int): Boolean = refs.containsKey(refnum)
}
