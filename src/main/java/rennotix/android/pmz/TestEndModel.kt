/*
 * Closed set of three item kinds (text with font size, picture, button) that a `when` can cover
 * exhaustively.
 */
package rennotix.android.pmz

sealed class TestEndModel {
    data class TextView(val title : String, val fontSize : Float) : TestEndModel()
    data class PictureView(val picName : String) : TestEndModel()
    data class ButtonView(val type : ButtonTextEndType) : TestEndModel()
}
