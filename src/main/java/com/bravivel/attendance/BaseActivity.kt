package com.bravivel.attendance

import androidx.appcompat.app.AppCompatActivity

// 모든 화면의 공통 부모 Activity
open class BaseActivity : AppCompatActivity()
