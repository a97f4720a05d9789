package com.here.chat.ui.view

//表情信息
class FaceInfo(internal val userId: String,
               internal //表情index
                             val index: Int,
               internal val count: Int)
