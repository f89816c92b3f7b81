/*
 * Media kinds a picker can request and report, including both together.
 */
package com.selvono.goosechase.usecases

enum class MEDIA_TYPE { PHOTO, VIDEO, PHOTO_AND_VIDEO }
