package app.datastore

import Z.c_2
import android.content.Context
import android.os.Process
import android.util.Log
import b0.d_2
import b0.e_2
import c0.l_2
import c0.m_2
import c0.n_2
import d0.b_2

/**
 * Kind 0 handles a corrupted store by logging and starting from empty preferences;
 * any other kind builds the shared preferences migrations for the store.
 */
class DataStoreInit(val store: JavaDataStore, val kind: Int) : (Any) -> Any {
    override fun invoke(arg: Any): Any {
        return when (kind) {
            0 -> {
                // Kind 0 receives the corruption exception; any other argument type fails this
                // cast.
                val ex = arg as c_2
                Log.w(
                    JavaDataStore::class.simpleName,
                    "CorruptionException in " + store.name + " DataStore running in process " + Process.myPid(),
                    ex
                )
                b_2(true)
            }
            else -> {
                // Any kind other than 0 expects a Context; any other argument type fails this
                // cast.
                val context = arg as Context
                listOf(d_2(context, store.name, e_2.a, m_2(n_2.a, null), l_2(3, null)))
            }
        }
    }
}
