// Stand-in for the image cropper library's com.theartofdev.edmodo.cropper.CropImageView (the
// library is not served here); only its Guidelines setting is used.
package com.theartofdev.edmodo.cropper

/**
 * Unlike the library's view, this cannot be constructed and offers only Guidelines.
 */
class CropImageView private constructor() {
    enum class Guidelines { OFF, ON_TOUCH, ON }
}
