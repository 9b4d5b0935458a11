/*
 * Holds the logic behind one meta content item's detail screen for a single shop. It formats the
 * display date range, builds coupon confirmation info, checks or adds the shop as a favorite, and
 * queries or registers coupon usage through API calls. Asynchronous results go to the one Listener
 * given to setListener; with no listener set, they are dropped. couponState is the shared state:
 * the favorite check, limit check, usage fetch and registration can each overwrite it. Every
 * assignment notifies onCouponStateChanged, so the final state is set by whichever of these
 * callbacks assigns it last.
 */
package com.welterel.shufoo.android.logic

import android.content.Context
import com.welterel.shufoo.android.Common
import com.welterel.shufoo.android.api.APIGetCouponLimit
import com.welterel.shufoo.android.api.APIGetCouponUsage
import com.welterel.shufoo.android.api.APISetCouponUsage
import com.welterel.shufoo.android.api.mapper.MetaDetailMapper
import com.welterel.shufoo.android.entities.Favorite
import com.welterel.shufoo.android.fragments.CouponConfirmDialog
import com.welterel.shufoo.android.util.DateUtil
import com.welterel.shufoo.android.util.Logger
import com.welterel.shufoo.android.util.StringUtils
import okhttp3.MultipartBody

/**
 * shopId picks which of the content's shops the favorite and coupon actions target.
 */
class MetaDetailLogic(
        private val metaContent: MetaDetailMapper.MetaContent,
        private val shopId : String
) {
  /**
   * Each fetch reports through its own callback on success, or through onError with a Where value
   * naming the operation. The exception can be null when the API returned neither an error nor a
   * mapper.
   */
  interface Listener {
    fun onCheckFavShopOr(favoriteShop: FavoriteShop?)
    fun onAddFavorite()
    fun onCouponStateChanged(couponState: CouponState?)

    fun onFetchCouponUsage(couponState: CouponState, status: String, errorCode: String?)
    fun onFetchCouponUpperLimitReached(reached: Reached, status: String, errorCode: String?)
    fun onRegisterCouponUsage(status: String, errorCode: String?)
    fun onError(e: Exception?, from: Where)
  }

  enum class CouponState {
    AVAILABLE,
    UNAVAILABLE,
    UPPER_LIMIT_REACHED,
    ADD_FAVORITE,
    UNKNOWN
  }

  enum class FavoriteShop {
    YES, NO, ERROR
  }

  enum class Reached {
    YES, NO, UNKNOWN
  }

  enum class Where {
    OnFetchCouponUsage,
    OnCheckFavShopOr,
    OnAddFavorite,
    OnFetchCouponUpperLimitReached,
    OnRegisterCouponUsage
  }

  private var mListener: Listener? = null

  //変更時はリスナーに通知する
  var couponState: CouponState? = null
    /**
     * The setter is private, so only this class's callbacks change the state. It notifies even
     * when the new value equals the old one.
     */
    private set(value) {
      field = value
      mListener?.onCouponStateChanged(field)
    }

  fun setListener(listener: Listener) {
    mListener = listener
  }

  /**
   * 日付生成。見た目専用
   * 終了日と開始日が同じ場合省く
   *
   * @return 開始日と終了日を"/"で区切った要素の配列
   */
  fun makeStartEndTime(): Array<String?> {
    //validityが空でなければvalidityを優先
    val validityStart =
            if (metaContent.validityStartTime.isNullOrEmpty()) metaContent.publishStartTime
            else metaContent.validityStartTime

    //valid Endがemptyなら配信終了日にセット
    val validityEnd =
            if (metaContent.validityEndTime.isNullOrEmpty()) metaContent.publishEndTime
            else metaContent.validityEndTime

    //開始日を表す文字列
    val startTime: Array<String?> = DateUtil.getMetaDate(validityStart)
            .split("/".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()

    //終了日が開始日と違う場合のみ配列が出来る
    val endTime =
            if (DateUtil.isEqualYYYYMMdd(validityStart, validityEnd)) null
            else
              DateUtil.getMetaDate(validityEnd)
                      .split("/".toRegex())
                      .dropLastWhile { it.isEmpty() }
                      .toTypedArray()

    //開始+終了になる
    return endTime?.let {
      // copyOf doubles the length and pads with nulls, then the end parts fill the second half.
      // For example, start parts ["12","01"] and end parts ["12","05"] give ["12","01","12","05"].
      // The end date must split into no more parts than the start date.
      val startEnd = startTime.copyOf(startTime.size * 2)
      System.arraycopy(it, 0, startEnd, startTime.size, it.size)
      startEnd
    } ?: startTime
  }

  /**
   * 自分が関連するshopリストから取得
   *
   * @return shop名もしくは空白
   */
  fun getShopName(): String {
    val fromShopList: MetaDetailMapper.Shop? = MetaDetailMapper.shopByShopId(metaContent, shopId)
    // Returns an empty string when no shop of the content matches shopId.
    return if (fromShopList == null) "" else fromShopList.name
  }

  fun generateCouponConfirmInfo(): CouponConfirmDialog.CouponConfirmInfo {
    val shopName = getShopName()
    val metaId = metaContent.id
    val maintitle = metaContent.name

    val makeStartEndTime = makeStartEndTime()
    // Indexes 0 and 1 need the start date to split into at least two parts. A size of 4 means
    // makeStartEndTime appended a distinct end date.
    var date = makeStartEndTime[0] + "/" + makeStartEndTime[1]
    //make date
    if (makeStartEndTime.size == 4) {
      date += " \u301c " + makeStartEndTime[2] + "/" + makeStartEndTime[3]
    }

    val hasImageUrl2 = !metaContent.imageUrl2.isNullOrEmpty()
    // The second image is preferred whenever it is non-empty.
    val imageUrl = if (hasImageUrl2) metaContent.imageUrl2 else metaContent.imageUrl

    return CouponConfirmDialog.CouponConfirmInfo(shopId, metaId, shopName, maintitle, date, imageUrl)
  }

  fun checkFavShopOr(context: Context?) {
    context?.let {
      FavoriteLogic.fetchFavListLocalOrServer(it, object : FavoriteLogic.FavoriteLogicCallback {
        override fun onFetchedFavList(e: Exception?, list: List<String>?) {
          // A null list with no exception still goes to onError, with e as null.
          if (e != null || list == null) {
            mListener?.onError(e, Where.OnCheckFavShopOr)
            return
          }
          val result: FavoriteShop = if (list.contains(shopId)) {
            FavoriteShop.YES
          } else {
            // Only the NO branch touches couponState. YES leaves it as it was, so a usage fetch
            // can decide it.
            couponState = CouponState.ADD_FAVORITE
            FavoriteShop.NO
          }
          mListener?.onCheckFavShopOr(result)
        }
      })
    }
  }

  fun addFavorite(context: Context?) {
    if (context == null) return

    // When insertion is not allowed, onAddFavorite is reported at once and nothing is inserted.
    if (!Favorite.canInsert(shopId)) {
      mListener?.onAddFavorite()
      return
    }

    val favorite = Favorite(object : Favorite.FavoriteListener {
      override fun endFavorite(e: Exception?, isFavorite: Boolean,
                               shopId: String?, shopName: String?) {
        if(e != null) mListener?.onError(e, Where.OnAddFavorite)
        else {
          mListener?.onAddFavorite()
        }
      }
    }, null, true, shopId)

    val shop = metaContent.shop.firstOrNull { it.id == shopId }
    // If shopId is not among the content's shops, this only logs. The listener gets no callback at
    // all.
    if (shop == null) {
      Logger.debug("addFavorite: shop == null")
      return
    }
    favorite.shopId_ = shop.id
    favorite.shopName_ = shop.name
    favorite.categoryId_ = ""
    favorite.address_ = ""
    favorite.insert(context)
  }

  fun fetchCouponUpperLimitReached() {
    val apiGetCouponLimit = APIGetCouponLimit()
    apiGetCouponLimit.call(
            metaContent.id, shopId
    ) { e, mapper ->
      if (e != null || mapper == null) {
        mListener?.onError(e, Where.OnFetchCouponUpperLimitReached)
        return@call
      }

      val data = mapper.data
      //データなかったときはunknwonにしてみる
      val reached =
              if (data == null) Reached.UNKNOWN
              //true 上限
              else if (data.upperLimitReached) {
                //ここでステートやっとく
                couponState = CouponState.UPPER_LIMIT_REACHED
                // Only YES changes couponState. NO and UNKNOWN leave any earlier state in place.
                Reached.YES
              }
              //上限ではない(成功)
              else Reached.NO
      mListener?.onFetchCouponUpperLimitReached(reached, mapper.status, mapper.errorCode)
    }
  }

  /**
   * クーポンの利用状況を取得し、couponStateを更新する
   */
  fun fetchCouponUsage(context: Context?) {
    // A missing context, SUID or shopId ends the call silently, with no listener callback.
    context ?: return
    if (Common.getSUID(context).isNullOrEmpty() ||
        shopId.isNullOrEmpty()) return

    APIGetCouponUsage().call(metaContent.id, Common.getSUID(context), shopId)
    { e, mapper ->
      if (e != null || mapper == null) {
        mListener?.onError(e, Where.OnFetchCouponUsage)
        return@call
      }

      val data = mapper.data
      //データなかったときはunknwonにしてみる
      val state =
              if (data == null) CouponState.UNKNOWN
              //cuponUsage = true(利用済)
              else if (data.usageExists) CouponState.UNAVAILABLE
              //利用されていない クーポン利用可能にする
              else CouponState.AVAILABLE

      // The state is assigned before the listener call, so onCouponStateChanged fires before
      // onFetchCouponUsage.
      couponState = state
      mListener?.onFetchCouponUsage(state, mapper.status, mapper.errorCode)
    }
  }

  //クーポンの使用状況を登録
  fun registerCouponUsage(pntAuth: String?) {
    val body: MultipartBody = APISetCouponUsage.generateBody(metaContent.id, shopId, pntAuth)
    APISetCouponUsage().call(body) { e, mapper ->
      if(e != null || mapper == null){
        mListener?.onError(e, Where.OnRegisterCouponUsage)
        return@call
      }

      // Any non-null mapper counts as registered, whatever its status. The status and error code
      // are passed on to the listener unchanged.
      couponState = CouponState.UNAVAILABLE
      mListener?.onRegisterCouponUsage(mapper.status,mapper.errorCode)
    }
  }

  fun createMetaEvents(metaPosition: String?): String {
    val eventStatsList: ArrayList<String?> = ArrayList()
    // event84 always comes first, followed by a type event; a non-null position adds event74 plus
    // a second type event. For example, type "product" with a position gives event84, event86,
    // event74, event76. Other types add only event84, and event74 when a position is given.
    eventStatsList.add("event84")
    val metaType = MetaDetailMapper.MetaContent.getMetaType(metaContent)
    when (metaType) {
      "product" -> eventStatsList.add("event86")
      "event" -> eventStatsList.add("event85")
      "netSuper" -> eventStatsList.add("event87")
      else -> {
      }
    }

    if (metaPosition != null) {
      eventStatsList.add("event74")
      when (metaType) {
        "product" -> eventStatsList.add("event76")
        "event" -> eventStatsList.add("event75")
        "netSuper" -> eventStatsList.add("event77")
        else -> {
        }
      }
    }

    return StringUtils.createCSVStrFromList(eventStatsList, false)
  }
}
