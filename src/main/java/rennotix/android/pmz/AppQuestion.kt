package rennotix.android.pmz

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Kept both as Parcelable and Serializable; the Parcel form is written and read by hand below.
 */
data class AppQuestion(
    val originalQuestion: Question,
    var mixedQuestion: Question,
    var isAnswered: Boolean = false,
    var isPreAnswered: Boolean = false,
    var isCorrectAnswered: Boolean? = null,
    var userAnswers: MutableSet<Int>? = null,
    var userChoice: MutableSet<Int>? = null,
    val categoryKey: String,
    var allAnswered: Boolean = false,
    var wrongCount: Int = 0, // Сколько раз пользователь ошибался в этом вопросе
    var correctCount: Int = 0,
    var lastResult: Boolean? = null // Результат последней попытки (true - верно, false - неверно)

) : Parcelable, Serializable {
    override fun describeContents(): Int = 0

    /**
     * Fields go out in a fixed order that createFromParcel reads back one-to-one. Adding, removing
     * or reordering a field here without the same change there shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        originalQuestion.writeToParcel(parcel, flags)
        mixedQuestion.writeToParcel(parcel, flags)
        parcel.writeInt(if (isAnswered) 1 else 0)
        parcel.writeInt(if (isPreAnswered) 1 else 0)

        // Записываем isCorrectAnswered (Boolean?)
        if (isCorrectAnswered == null) {
            // A nullable Boolean takes a marker int first: null is the single int 0, true is the
            // pair 1, 1, false is 1, 0.
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1) // Значение не null
            parcel.writeInt(if (isCorrectAnswered!!) 1 else 0) // Записываем само значение
        }

        // Записываем userAnswers (MutableSet<Int>?)
        if (userAnswers == null) {
            parcel.writeInt(0) // Маркер null
        } else {
            parcel.writeInt(1) // Маркер не null
            // The size comes before the elements so the reader knows how many ints follow. For
            // example, {2, 5} is written as 1, 2, 2, 5.
            parcel.writeInt(userAnswers!!.size) // Записываем размер сета
            userAnswers!!.forEach { item -> parcel.writeInt(item) } // Записываем каждый элемент
        }

        // Записываем userChoice (MutableSet<Int>?)
        if (userChoice == null) {
            parcel.writeInt(0) // Маркер null
        } else {
            parcel.writeInt(1) // Маркер не null
            parcel.writeInt(userChoice!!.size) // Записываем размер сета
            userChoice!!.forEach { item -> parcel.writeInt(item) } // Записываем каждый элемент
        }

        parcel.writeString(categoryKey)
        parcel.writeInt(if (allAnswered) 1 else 0)
        parcel.writeInt(wrongCount)
        parcel.writeInt(correctCount)
        // lastResult (Boolean?)
        if (lastResult == null) {
            parcel.writeInt(0) // Маркер null
        } else {
            parcel.writeInt(1) // Маркер не null
            parcel.writeInt(if (lastResult!!) 1 else 0) // Записываем само значение
        }
    }

    companion object CREATOR : Parcelable.Creator<AppQuestion> {
        override fun createFromParcel(parcel: Parcel): AppQuestion {
            // Both questions are read in the same order writeToParcel wrote them.
            val originalQuestion = Question.CREATOR.createFromParcel(parcel)
            val mixedQuestion = Question.CREATOR.createFromParcel(parcel)
            val isAnswered = parcel.readInt() != 0
            val isPreAnswered = parcel.readInt() != 0

            // Читаем isCorrectAnswered (Boolean?)
            val isCorrectAnsweredMarkerRead = parcel.readInt()
            val isCorrectAnsweredValue = if (isCorrectAnsweredMarkerRead == 0) {
                null // Значение было null
            } else {
                parcel.readInt() != 0 // Читаем Boolean значение
            }

            // Читаем userAnswers (MutableSet<Int>?)
            val userAnswersMarkerRead = parcel.readInt()
            val userAnswersValue = if (userAnswersMarkerRead == 0) {
                null // Значение было null
            } else {
                // An empty set writes size 0 and comes back as an empty set, not null.
                val size = parcel.readInt() // Читаем размер сета
                // mutableSetOf keeps elements in the order they were read.
                val set = mutableSetOf<Int>() // Создаем mutable set для Int
                repeat(size) {
                    set.add(parcel.readInt()) // Читаем каждый элемент Int
                }
                set // Возвращаем сет
            }

            // Читаем userChoice (MutableSet<Int>?)
            val userChoiceMarkerRead = parcel.readInt()
            val userChoiceValue = if (userChoiceMarkerRead == 0) {
                null // Значение было null
            } else {
                val size = parcel.readInt() // Читаем размер сета
                val set = mutableSetOf<Int>() // Создаем mutable set для Int
                repeat(size) {
                    set.add(parcel.readInt()) // Читаем каждый элемент Int
                }
                set // Возвращаем сет
            }

            // categoryKey is non-null, so writeToParcel never writes a null string and the !!
            // holds for data it produced.
            val categoryKey = parcel.readString()!!
            val allAnswered = parcel.readInt() != 0
            val wrongCount = parcel.readInt()
            val correctCount = parcel.readInt()
            // Читаем lastResult (Boolean?)
            val lastResultMarkerRead = parcel.readInt()
            val lastResultValue = if (lastResultMarkerRead == 0) {
                null // Значение было null
            } else {
                parcel.readInt() != 0 // Читаем Boolean значение
            }

            // Вызываем главный конструктор с прочитанными данными
            return AppQuestion(
                originalQuestion,
                mixedQuestion,
                isAnswered,
                isPreAnswered,
                isCorrectAnsweredValue, // Передаем Boolean?
                userAnswersValue,       // Передаем MutableSet<Int>?
                userChoiceValue,        // Передаем MutableSet<Int>?
                categoryKey,
                allAnswered,
                wrongCount,
                correctCount,
                lastResultValue
            )
        }

        override fun newArray(size: Int): Array<AppQuestion?> = arrayOfNulls(size)
    }
}
