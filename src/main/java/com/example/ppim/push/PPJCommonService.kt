/*
 * Subclasses the JPush common service with no overrides, so the app has its own concrete service
 * class.
 */
package com.example.ppim.push

import cn.jpush.android.service.JCommonService

class PPJCommonService : JCommonService()
