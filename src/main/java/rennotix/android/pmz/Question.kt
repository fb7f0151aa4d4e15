/*
 * Question travels between screens both as Serializable and as a hand-written Parcelable.
 * writeToParcel puts the eight fields in constructor order, and createFromParcel reads them back
 * in exactly that order, so adding, removing or reordering a field means changing both together.
 * right_answers crosses as an int array and is turned back into a list.
 */
package rennotix.android.pmz

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * One question as the category files hold it (parsed by Gson). right_answers are indexes into
 * answer_choice; categoryKey is set only where a question travels outside its category.
 */
data class Question(
    val id: String,
    val answer_choice: List<String>,
    val comment: String?,
    val description: String?,
    val picture: String?,
    val right_answers: List<Int>,
    val title: String,
    val categoryKey: String?
) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeStringList(answer_choice)
        parcel.writeString(comment)
        parcel.writeString(description)
        parcel.writeString(picture)
        parcel.writeIntArray(right_answers.toIntArray())
        parcel.writeString(title)
        parcel.writeString(categoryKey)
    }

    companion object CREATOR : Parcelable.Creator<Question> {
        /**
         * id, answer_choice, right_answers and title are read with !!, so a parcel holding null
         * for one of them throws instead of building a Question.
         */
        override fun createFromParcel(parcel: Parcel): Question = Question(
            parcel.readString()!!,
            parcel.createStringArrayList()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createIntArray()!!.toList(),
            parcel.readString()!!,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Question?> = arrayOfNulls(size)
    }
}
