package com.obnerio.captureme.model

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * The preview view of activity_main. CameraCenter streams the camera preview into its surface
 * texture and sets its transform.
 */
class CameraPreview(context: Context, attrs: AttributeSet?) : TextureView(context, attrs)
