package rennotix.android.pmz

private const val CATEGORY_KEY = ""
