package com.welterel.shufoo.android.viewparts
