/*
 * Serves several roles, chosen by the constructor and recorded in kind: a linked chain of property
 * nodes (kind 3), a saved-state holder (kind 1), a restoration channel holder (kind 2), a
 * layout-listener registrar (kind 0), and a tint and attribute helper for a widget. The untyped
 * fields view, next and name hold a different type in each role, so calling a method meant for
 * another role fails on its cast. Chain operations never change a node; they rebuild through
 * copyWith and return the same node when nothing changed.
 */
package ui.state

import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.TextView

import com.google.android.gms.internal.ads.C6_2
import com.google.android.gms.internal.ads.Ee
import com.google.android.gms.internal.ads.pd

import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedHashSet

import R.K_2
import S1.d_2
import S2.x_2
import U6.q_2
import X2.g_2
import androidx.lifecycle.j_2
import i.a_2
import o.l0_2
import o.o_2
import q.c_2
import q.f_2
import kotlin.jvm.internal.Intrinsics

class ChainNode {

    /**
     * Kind 0 puts the activity in name, the target in view and the listener in next; explicitName
     * starts false.
     */
    constructor(activity: Activity?, target: Ee?, listener: Ee?) {
        kind = 0
        this.name = activity
        this.view = target
        next = listener
    }

    /**
     * In kind 3, view holds the value and next the following node.
     */
    constructor(value: Any?, next: ChainNode?, propertyName: x_2?, explName: Boolean, isVisible: Boolean, isIgnored: Boolean) {
        kind = 3
        view = value
        this.next = next
        name = if ((propertyName == null) || (propertyName.c())) {
            null
        } else {
            propertyName
        }
        // Passing true for explName with no surviving name throws. With a name whose d is empty,
        // explicitName is stored as false instead.
        explicitName = if (explName) {
            if (name != null) {
                explName && (propertyName!!.d.length > 0)
            } else {
                throw IllegalArgumentException("Cannot pass true for 'explName' if name is null/empty")
            }
        } else {
            explName
        }
        visible = isVisible
        ignore = isIgnored
    }

    constructor(view: TextView?, i: Int) {
        kind = i
        this.view = view
        next = null
        name = null
        explicitName = false
        visible = false
    }

    /**
     * In kind 1, view is a new q.f_2 of providers. ignore true allows registerForRecreation, and
     * visible false blocks consumeRestoredState until it is set.
     */
    constructor() {
        kind = 1
        view = q.f_2()
        ignore = true
    }

    /**
     * Kind 2 keeps the q_2 channel in next and stores waitForData in explicitName.
     */
    constructor(messenger: M6.b_2?, waitForData: Boolean) {
        kind = 2
        val channel = q_2(messenger, "flutter/restoration", U6.x_2.b, null)
        visible = false
        ignore = false
        val handler = A0.k(22, this)
        next = channel
        explicitName = waitForData
        channel.b(handler)
    }

    override fun toString(): String {
        // Kind 3 appends the following node's own toString, so the whole chain prints as A[...],
        // B[...].
        when (kind) {
            3 -> {
                var s = (view.toString() + "[" + "visible=" + visible + ',' + "ignore=" + ignore + ',' + "explicitName=" + explicitName + "]")

                val next: ChainNode? = this.next as ChainNode?
                if (next == null) {
                    return s
                }

                if (next != null) {
                    s += ", $next"
                }
                return s
            }
            else -> {
                return super.toString()
            }
        }
    }

    // Selects the role this instance plays; 3 is a linked property node
    val kind: Int
    var view : Any? = null
    var ignore: Boolean = false
    var visible : Boolean = false
    /**
     * Holds the following node for the chain methods, the Bundle read by consumeRestoredState, the
     * channel for kind 2, the listener for registerLayoutListener, and a ColorStateList for the
     * tint methods.
     */
    var next: Any? = null
    var explicitName : Boolean = false
    var name: Any? = null

    /**
     * Lazily creates the S1.a_2 kept in name and checks by reflection that j_2 has a no-argument
     * constructor. It then adds j_2's class name to a LinkedHashSet, so repeated calls record it
     * only once.
     */
    fun registerForRecreation() {
        if (!ignore) {
            throw IllegalStateException("Can not perform this action after onSaveInstanceState")
        } else {
            val saved = (name as S1.a_2?)
            name = saved ?: S1.a_2(this)
            try {
                j_2::class.java.getDeclaredConstructor()
            } catch (ex: NoSuchMethodException) {
                throw IllegalArgumentException("Class ${j_2::class.java.simpleName} must have default constructor in order to be automatically recreated", ex)
            }

            val restored = (name as S1.a_2?)
            if (restored != null) {
                val className: String = j_2::class.java.name
                (restored.b as LinkedHashSet<String>).add(className)
            }
        }
    }

    /**
     * A new key gets a c_2 entry linked after the last one, with d and e marking the first and
     * last entries and v counting them. A key that already holds a provider throws.
     */
    fun registerSavedStateProvider(key: String, provider: d_2) {
        val components = (view as f_2)

        val existing = components.a(key)
        val previous: d_2?
        if (existing != null) {
            previous = existing.e as d_2?
        } else {
            val entry = c_2(key, provider)
            components.v++
            val last = components.e
            if (last == null) {
                components.d = entry
                components.e = entry
            } else {
                last.i = entry
                entry.v = last
                components.e = entry
            }
            previous = null
        }

        if (previous != null) {
            throw IllegalArgumentException("SavedStateProvider with the given key is already registered")
        }
    }

    /**
     * Each key can be consumed once, because it is removed after reading, and an emptied Bundle
     * clears next. For example, {a, b} gives a, then b, and then null for both.
     */
    fun consumeRestoredState(key: String): Bundle? {
        if (!visible) {
            throw IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component")
        } else {
            var restored = (next as Bundle?)
            if (restored != null) {

                val result = restored.getBundle(key)
                restored = (next as Bundle?)
                restored?.remove(key)

                val saved: Bundle? = next as Bundle?
                if (saved == null || saved.isEmpty()) {
                    next = null
                }
                return result
            } else {
                return null
            }
        }
    }

    /**
     * Scans linearly in map order and returns null when that key is absent.
     */
    fun findSavedStateProvider(): d_2? {
        val iterator = (view as f_2).iterator() as q.b_2

        while (iterator.hasNext()) {
            val entry = iterator.next() as MutableMap.MutableEntry<*, *>
            if (Intrinsics.areEqual(entry.key as String, "androidx.lifecycle.internal.SavedStateHandlesProvider")) {
                return entry.value as d_2?
            }
        }

        return null
    }

    /**
     * Runs once. It adds the listener to the observer of the activity's decor view, then passes
     * the weakly held target view's observer to B1, but only if that observer is alive.
     */
    fun registerLayoutListener() {
        val layoutListener = (next as Ee?)
        if (!explicitName) {
            val listener = layoutListener
            val activity = name as Activity?

            if (activity != null) {
                val window = activity.getWindow()
                val decor: View? = window?.getDecorView()
                decor?.getViewTreeObserver()?.addOnGlobalLayoutListener(listener)
            }

            val util: C6_2 = I3.l_2.B.A
            val pdBase = pd(view as Ee?, listener)
            val ref = pdBase.d as WeakReference<*>
            val target: View? = ref.get() as View?
            var observer: ViewTreeObserver? = null
            if (target != null) {
                val treeObserver = (target as View).getViewTreeObserver()
                if (treeObserver != null && treeObserver.isAlive()) {
                    observer = treeObserver
                }
            }

            if (observer != null) {
                pdBase.B1(observer)
            }

            // Set even when nothing was registered, so a later call never retries.
            explicitName = true
        }
    }

    /**
     * Does nothing when there is no check mark or when neither flag is set. mutate() keeps the
     * tint from reaching other users of the same drawable.
     */
    fun applyCheckMarkTint() {
        val checkedView = (view as o_2)
        val checkMarkDrawable = checkedView.getCheckMarkDrawable()
        if ((checkMarkDrawable != null) && (explicitName || visible)) {
            val drawable = checkMarkDrawable.mutate()
            if (explicitName) {
                drawable.setTintList(next as ColorStateList?)
            }

            if (visible) {
                drawable.setTintMode(name as PorterDuff.Mode?)
            }

            if (drawable.isStateful()) {
                drawable.setState(checkedView.getDrawableState())
            }

            checkedView.setCheckMarkDrawable(drawable)
        }
    }

    /**
     * Drops nodes whose ignore is true, copying only the nodes whose tail changed. For example, A
     * -> B(ignored) -> C gives a copy of A linked to the same C, and the result is null when every
     * node is ignored.
     */
    fun withoutHidden(): ChainNode? {
        val next = (this.next as ChainNode?)
        if (ignore) {
            if (next != null) {
                return next!!.withoutHidden()
            } else {
                return null
            }
        } else {
            if (next != null) {
                val n = next.withoutHidden()
                if (n !== next) {
                    return copyWith(n)
                }
            }
            return this
        }
    }

    /**
     * Appends node after the last node, copying each node on the path, so A -> B attach C gives A'
     * -> B' -> C. attach(null) returns the same chain.
     */
    fun attach(node: ChainNode?): ChainNode {
        val next = (this.next as ChainNode?)
        if (next == null) {
            return copyWith(node)
        } else {
            return copyWith(next!!.attach(node))
        }
    }

    /**
     * Collapses the tail first. A named node keeps a named tail and drops an unnamed one.
     */
    fun collapse(): ChainNode {
        val next = (this.next as ChainNode?)
        if (next == null) {
            return this
        } else {
            var n = next!!.collapse()
            if ((name as x_2?) != null) {
                if ((n.name as x_2?) == null) {
                    return copyWith((null as ChainNode?))
                } else {
                    return copyWith(n)
                }
            } else if ((n.name as x_2?) == null) {
                if (visible == n.visible) {
                    return copyWith(n)
                }
                if (visible) {
                    n = copyWith(null)
                }
            }

            return n
        }
    }

    /**
     * Sets the button drawable from index 1, or from index 0 when index 1 is absent, zero or not
     * found. It then sets the tint list from index 2 and the tint mode from index 3, and
     * styled.R() runs even if a lookup throws.
     */
    fun loadAttributes(set: AttributeSet?, i: Int) {
        val button = (view as CompoundButton)
        val context = button.getContext()
        val styleable: IntArray = a_2.m
        val styled = g_2.I(context, set, styleable, i)
        val v: TypedArray = styled.v as TypedArray

        K_2.h(button, button.getContext(), styleable, set, styled.v as TypedArray?, i)
        try {
            var applied = false
            if (v.hasValue(1)) {
                val resourceId = v.getResourceId(1, 0)
                if (resourceId != 0) {
                    try {
                        button.setButtonDrawable(S8.d_2.x(button.getContext(), resourceId))
                        applied = true
                    } catch (ex: Resources.NotFoundException) {
                        // fall back to attribute 0 below
                    }
                }
            }

            if (!applied && v.hasValue(0)) {
                val resourceId = v.getResourceId(0, 0)
                if (resourceId != 0) {
                    button.setButtonDrawable(S8.d_2.x(button.getContext(), resourceId))
                }
            }

            if (v.hasValue(2)) {
                button.setButtonTintList(styled.B(2))
            }

            if (v.hasValue(3)) {
                button.setButtonTintMode(l0_2.c(v.getInt(3, -1), null))
            }
        } finally {
            styled.R()
        }
    }

    /**
     * Reference equality with next returns this, which lets the chain methods hand back the same
     * chain when nothing changed.
     */
    fun copyWith(node: ChainNode?): ChainNode {
        if (node === next) {
            return this
        } else {
            return ChainNode(view, node, name as x_2?, explicitName, visible, ignore)
        }
    }

    /**
     * Keeps only visible nodes, so A(visible) -> B -> C(visible) gives a copy of A linked to the
     * same C. Returns null when no node is visible.
     */
    fun compact(): ChainNode? {
        var result: ChainNode? = next as ChainNode?
        if (result == null) {
            result = null
        } else {
            result = result!!.compact()
        }

        if (visible) {
            result = copyWith(result)
        }

        return result
    }

    /**
     * Follows the same steps as applyCheckMarkTint, applied to the button drawable.
     */
    fun applyButtonTint() {
        val button = (view as CompoundButton)
        val buttonDrawable = button.getButtonDrawable()
        if ((buttonDrawable != null) && (explicitName || visible)) {
            val drawable = buttonDrawable.mutate()
            if (explicitName) {
                drawable.setTintList(next as ColorStateList?)
            }

            if (visible) {
                drawable.setTintMode(name as PorterDuff.Mode?)
            }

            if (drawable.isStateful()) {
                drawable.setState(button.getDrawableState())
            }

            button.setButtonDrawable(drawable)
        }
    }

    companion object {
        @JvmStatic
        fun toEventMap(bs: ByteArray): HashMap<String?, Any?> {
            val map = HashMap<String?, Any?>()
            map.put("enabled", true)
            map.put("data", bs)
            return map
        }
    }
}
