package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopsMapper

// ショップ情報取得APIの結果（エラーとショップ一覧）を受け取る処理
typealias ShopMapperListResult = (Exception?, List<ShopsMapper>?) -> Unit
