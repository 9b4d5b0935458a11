package app.geo.input

import java.util.ArrayList

/**
 * All lists are mutable ArrayLists. contents holds a list of string lists, and groups holds
 * strings, not Geofence or Beacon objects.
 */
data class ResponseData(
    val range    : Int,    // ビーコン検知範囲
    val interval : Int,    // 測位間隔
    val locationDistanceThreshold : Double, // 測定距離閾値
    val maskBeaconId : Int, // ID:mask どこまでを同一グループ扱いにするか
    val maskRssi : Int, // 電波ピーク検出 mask count
    val locationDigits : Int, // 小数点以下の表記桁数 (GPS)
    val attributeParams : String, // ATTRIBUTEのパラメータ
    val holiday  : ArrayList<EventItem> ,   // 休業日設定
    val regions: ArrayList<Region>,  // 領域監視用
    val beacons: ArrayList<Beacon>,  // ビーコン位置情報
    val geofences: ArrayList<Geofence>,  // ジオフェンス位置情報
    val groups: ArrayList<String>,// ジオフェンス/ビーコン所属グループ情報
    val usergroups: ArrayList<String>, // ログインユーザーの所属グループ情報
    val contents: ArrayList<ArrayList<String>>  // 紐づくコンテンツ
    )
