package com.welterel.shufoo.android.fragments.viewmodel

import com.welterel.shufoo.android.api.mapper.ShopContentsMapper

// コンテンツ取得APIの結果（ショップ毎のコンテンツ一覧）を受け取る処理
typealias ShopContentsMapperListResult = (List<ShopContentsMapper>) -> Unit
