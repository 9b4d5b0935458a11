package com.welterel.shufoo.android.extension

import com.google.android.material.tabs.TabLayout

// タブの戻る操作（呼び出し元の形 back(tab) / TabLayoutKt.back(tab) のための関数。処理は TabLayout.back() に任せる）
fun back(tabLayout: TabLayout): Boolean = tabLayout.back()
