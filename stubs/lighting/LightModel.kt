// Stand-in for the landscape's light model: the light's intensity, applied to colour transforms by distance and layer.
package lighting

class LightModel(@get:JvmName("intensity_") var intensity: Float = 1f) {
    val light get() = this

    fun getIntensity() = intensity

    /** Dims the colour channels of [ct] by the light; [distance] and [layer] choose no other light here. */
    fun applyLight(ct: FloatArray, distance: Float, layer: String) {
        for (i in 0..2) ct[i] *= intensity
    }
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun LightModel.applyLight(ct: FloatArray, distance: Float, layer: String) = applyLight(ct, distance, layer)
