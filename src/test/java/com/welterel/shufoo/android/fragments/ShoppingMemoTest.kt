/*
 * Drives the memo page inside the shell, which each test opens with openShell(16), and checks
 * every change twice: in storage through the DAOs, and on screen through shown. Rows are seeded
 * directly through the DAOs, the logic classes or files, in the form the viewer stores them.
 * Because the lists refresh asynchronously, the on-screen checks poll with Launch.waitFor. The
 * helpers build on one another: typeMemo adds free-word memos, tapCheck presses a row's check once
 * it has slid in, deleteRow runs the whole delete-mode flow with tapCheck, and shown gathers only
 * visible, non-empty text, so assertions compare what a user would see. The item-picker tests
 * build ShoppingMemoItemActivity on its own, outside the shell.
 */
package com.welterel.shufoo.android.fragments

import com.welterel.shufoo.android.start.Launch
import android.content.ContentValues
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.welterel.shufoo.android.BaseFragmentActivity
import com.welterel.shufoo.android.R
import com.welterel.shufoo.android.ShoppingMemoItemActivity
import com.welterel.shufoo.android.dao.ContentBookmarkDao
import com.welterel.shufoo.android.dao.ShufooDBAccessor
import com.welterel.shufoo.android.dao.impl.MetaMemoDaoImpl2
import com.welterel.shufoo.android.dao.impl.T_ShoppingMemoImpl
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.entities.MetaMemo
import com.welterel.shufoo.android.logic.ContentBookmarkLogic
import com.welterel.shufoo.android.logic.LogicTest
import com.welterel.shufoo.android.util.ModelUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The shopping memo page (opened as a memo link opens it): free-word memos, bookmarks, clips, delete mode, shop select. */
@RunWith(RobolectricTestRunner::class)
class ShoppingMemoTest {

    /**
     * Adds a memo as a user does: the add button opens search_edit, and the done action commits
     * the text. The first test checks storage right after this returns, so the done action must
     * store the memo before it does.
     */
    private fun typeMemo(activity: BaseFragmentActivity, text: String) {
        // the add button shows once the memo page has loaded its memos
        Launch.waitFor { activity.findViewById<View>(R.id.addMemo)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.addMemo).performClick()
        val edit = activity.findViewById<EditText>(R.id.search_edit)
        edit.setText(text)
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    /** Taps the check of the row showing the text, once it shows (slid in). */
    private fun tapCheck(list: RecyclerView, text: String) {
        // Looked up again on each call, because rows can be rebound between polls; first() throws
        // NoSuchElementException while no child shows the text.
        fun check() = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }.findViewById<View>(R.id.shopCheck)
        // A translationX of 0 means the check has finished sliding in.
        Launch.waitFor { check().isShown && check().translationX == 0f }
        // the tap reaches the first clickable view under the finger
        var check = check()
        // If no ancestor is clickable, the walk reaches a parent that is not a View and the cast
        // fails.
        while (!check.isClickable) check = check.parent as View
        check.performClick()
    }

    /** Delete mode: the delete button, the row's check, the footer's delete button and the confirm dialog. */
    private fun deleteRow(activity: BaseFragmentActivity, list: RecyclerView, text: String) {
        activity.findViewById<View>(R.id.delete).performClick()
        // The footer's delete button stays disabled until at least one row is checked.
        assertFalse(activity.findViewById<View>(R.id.complete).isEnabled)
        tapCheck(list, text)
        assertTrue(activity.findViewById<View>(R.id.complete).isEnabled)
        activity.findViewById<View>(R.id.complete).performClick()
        // The positive button of the latest dialog confirms the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-thread work the confirm posted, before callers check storage.
        ShadowLooper.idleMainLooper()
    }

    /** The texts a user sees under the view. */
    private fun shown(view: View): List<String> = when {
        // isShown also requires every ancestor to be visible, so a hidden group drops its whole
        // subtree.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        // Children are walked depth-first in layout order, so a row with a title above a shop name
        // gives [title, shop].
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun typedFreewordMemoIsStoredAndListed() {
        val activity = openShell(16)
        typeMemo(activity, "牛乳 2本")

        // Read with no wait, right after typeMemo.
        assertEquals(listOf("牛乳 2本"), T_ShoppingMemoImpl().selectFreewordTexts().map { it.memoData })
        val list = activity.findViewById<RecyclerView>(R.id.memoList)
        Launch.waitFor { list.childCount == 1 }
        assertEquals(listOf("牛乳 2本"), shown(list))
        // The empty-state view must be hidden once one memo exists.
        assertTrue(activity.findViewById<View>(R.id.empty).visibility != View.VISIBLE)
    }

    /** The older item picker (ShoppingMemoItemActivity, which no screen opens now), once it lists the recommended items. */
    private fun openItemPicker(): ShoppingMemoItemActivity {
        LogicTest.app()
        val picker = Robolectric.buildActivity(ShoppingMemoItemActivity::class.java).setup().get()
        // The picker is usable only once its list of recommended items has rows.
        Launch.waitFor { picker.findViewById<ListView>(R.id.memoItemListView).childCount > 0 }
        return picker
    }

    @Test
    fun theItemPickersSaveButtonTakesTapsOnceAnItemIsTyped() {
        val picker = openItemPicker()
        val save = picker.findViewById<View>(R.id.memoItemAdd)
        // Save ignores taps while the field is empty; setText alone makes it clickable.
        assertFalse(save.isClickable)
        picker.findViewById<EditText>(R.id.memoItemEdit).setText("牛乳")
        assertTrue(save.isClickable)
    }

    @Test
    fun anItemPickedInTheItemPickerIsSavedAsAMemo() {
        val picker = openItemPicker()
        val row = picker.findViewById<ListView>(R.id.memoItemListView).getChildAt(0)
        // Clicking a row chooses its item, which also makes save clickable.
        row.performClick()
        val save = picker.findViewById<View>(R.id.memoItemAdd)
        assertTrue(save.isClickable)
        Launch.tap(save)

        // The stored memo is the row's first text, and saving closes the picker.
        assertEquals(listOf(texts(row).first()), T_ShoppingMemoImpl().select().map { it.memoData })
        assertTrue(picker.isFinishing)
    }

    @Test
    fun inDeleteModeTheChosenMemoIsDeleted() {
        val activity = openShell(16)
        typeMemo(activity, "eggs")
        typeMemo(activity, "bread")
        val list = activity.findViewById<RecyclerView>(R.id.memoList)
        // Memos are listed in the order they were typed.
        Launch.waitFor { shown(list) == listOf("eggs", "bread") }

        deleteRow(activity, list, "eggs")

        assertEquals(listOf("bread"), T_ShoppingMemoImpl().selectFreewordTexts().map { it.memoData })
        Launch.waitFor { shown(list) == listOf("bread") }
        // The delete info bar is hidden again once delete mode ends.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.memoDeleteInfo).visibility)
    }

    @Test
    fun bookmarkedFlyersAreListedTheEndedOneDroppedAndTheChosenOneRemoved() {
        val activity = openShell(16)
        // as the viewer's bookmark button stores them; flyer 3005 has ended on the server
        for ((content, shop) in listOf("3001" to "1001", "3005" to "1004", "3003" to "1002")) {
            ContentBookmarkLogic.addChirashiBookmark(content, shop)
        }
        Launch.waitFor { activity.findViewById<ViewPager>(R.id.memoViewPager) != null }
        // The bookmark tab is chosen through the pager before its list is read.
        activity.findViewById<ViewPager>(R.id.memoViewPager).currentItem = MemoFragment.TAB_POS_BOOKMARK
        val list = activity.findViewById<RecyclerView>(R.id.chirashiList)
        // Three bookmarks were added and the ended one is left out, which leaves two rows.
        Launch.waitFor { list.childCount == 2 }
        assertTrue(shown(list).containsAll(listOf("Drugstore week", "Sun Drug Shibuya", "Weekend sale", "Green Mart Shinjuku")))
        // The ended flyer 3005 is gone from storage too, not just hidden: newest id first, only
        // 3003 and 3001 remain.
        assertEquals(listOf(3003L, 3001L), ContentBookmarkDao.selectAll("_id DESC").map { it.contentId })
        // The user is told in a dialog that an ended flyer was dropped.
        assertEquals(activity.getString(R.string.message_expired_content_memo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        deleteRow(activity, list, "Drugstore week")

        // Deleting the chosen row leaves only 3001.
        assertEquals(listOf(3001L), ContentBookmarkDao.selectAll().map { it.contentId })
        Launch.waitFor { list.childCount == 1 && shown(list).contains("Weekend sale") }
    }

    @Test
    fun storedClipsAreListedAndTheChosenOneDeletedWithItsImage() {
        val activity = openShell(16)
        // as the viewer stores a clip: the trim image under memo/<shopId>/<contentId>_<trimIndex>.png and its row
        val images = listOf("1001" to "3001", "1002" to "3003").mapIndexed { i, (shop, content) ->
            ModelUtil.createDirectory(activity, "memo")
            ModelUtil.createDirectory(activity, "memo/$shop")
            ModelUtil.saveBitmap(activity, "memo/$shop/${content}_${i + 1}.png", Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888))
            MetaMemoDaoImpl2().insert(MetaMemo(i + 1, 0, "", shop, "", "", "", "", content, "${i + 1}", "", "", 0))
            // The list keeps each image's File under filesDir to check whether it still exists
            // after the delete.
            File(activity.filesDir, "memo/$shop/${content}_${i + 1}.png")
        }
        // a clip whose trim image is gone is left out
        MetaMemoDaoImpl2().insert(MetaMemo(3, 0, "", "1003", "", "", "", "", "3004", "3", "", "", 0))
        Launch.waitFor { activity.findViewById<ViewPager>(R.id.memoViewPager) != null }
        activity.findViewById<ViewPager>(R.id.memoViewPager).currentItem = MemoFragment.TAB_POS_CLIP
        val list = activity.findViewById<RecyclerView>(R.id.clipList)
        // Two rows are listed: clip 3, the one with no image, is not shown.
        Launch.waitFor { list.childCount == 2 }
        // the newest clip first
        assertEquals(listOf("Sun Drug Shibuya", "Green Mart Shinjuku"), shown(list))

        // Deletes the second row shown, which is the older clip, content 3001.
        deleteRow(activity, list, "Green Mart Shinjuku")

        // Clip 3001 is gone from the table, while the imageless clip 3004 stays, as does 3003.
        assertEquals(listOf("3004", "3003"), MetaMemoDaoImpl2().listClips().map { it.contentId })
        // Only the deleted clip's image file is removed: 3001_1.png is gone, and 3003_2.png is
        // kept.
        assertEquals(listOf(false, true), images.map { it.exists() })
        Launch.waitFor { shown(list) == listOf("Sun Drug Shibuya") }
    }

    @Test
    fun memosChosenInTheShopSelectDialogAreLinkedToTheFavouriteShop() {
        val activity = openShell(16)
        // Shop 1001 is made a favourite by a direct insert, with an empty name and an INDEX of 1.
        ShufooDBAccessor.getWritableDatabase().insert(Favorite.TABLE_NAME, null,
            ContentValues().apply { put(Favorite.SHOP_ID, "1001"); put(Favorite.SHOP_NAME, ""); put(Favorite.INDEX, 1) })
        typeMemo(activity, "eggs")
        typeMemo(activity, "bread")
        val shops = activity.findViewById<RecyclerView>(R.id.shopList)
        Launch.waitFor { shown(shops).contains("買うお店を選ぶ") }
        (0 until shops.childCount).map { shops.getChildAt(it) }.first { texts(it).contains("買うお店を選ぶ") }.findViewById<View>(R.id.shop).performClick()

        // The dialog is hosted two levels down: in the child manager of FreewordMemoFragment,
        // which sits in MemoFragment's child manager.
        val memo = activity.supportFragmentManager.fragments.first { it is MemoFragment }.childFragmentManager.fragments.first { it is FreewordMemoFragment }
        Launch.waitFor { memo.childFragmentManager.fragments.any { it is FreewordMemoShopSelectListDialogFragment } }
        val dialog = memo.childFragmentManager.fragments.first { it is FreewordMemoShopSelectListDialogFragment }.requireView()
        val favourites = dialog.findViewById<RecyclerView>(R.id.favoriteShopList)
        // The dialog lists only the one favourite shop.
        Launch.waitFor { shown(favourites) == listOf("Green Mart Shinjuku") }
        favourites.getChildAt(0).performClick()
        val memos = dialog.findViewById<RecyclerView>(R.id.freewordMemoList)
        Launch.waitFor { shown(memos).contains("eggs") }
        // The dialog's complete button stays disabled until a memo is checked.
        assertFalse(dialog.findViewById<View>(R.id.complete).isEnabled)
        tapCheck(memos, "eggs")
        dialog.findViewById<View>(R.id.complete).performClick()

        // Only the checked memo is linked to shop 1001; "bread" keeps no shop.
        assertEquals(listOf("eggs" to true, "bread" to false), T_ShoppingMemoImpl().selectFreewordTexts().map { it.memoData to (it.shopId == "1001") })
        // the memo page now shows the shop's memos only
        val list = activity.findViewById<RecyclerView>(R.id.memoList)
        // After linking, the memo page filters its list to the chosen shop.
        Launch.waitFor { shown(list) == listOf("eggs") }
        assertTrue(shown(shops).contains("Green Mart Shinjuku"))
    }
}
