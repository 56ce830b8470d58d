package com.dallevio.gta.bean

/**
 * Reply of announce/index/{id}: a list holding the one full ad. data is non-null, and the screen
 * reads its first entry without checking, so an empty list throws there.
 */
class AnnounceData(
    val data: List<Product>
) {

    /**
     * The full ad; price, viewed and mileage are Strings, and only the image and option lists may
     * be null.
     */
    class Product(
        val name: String,
        val description: String,
        val mileage: String,
        val mainImage: String,
        val price: String,
        val addedAt: String,
        val viewed: String,
        val otherImages: List<String>?,
        val owner: Owner,
        val mainOptions: List<MainOption>?,
        val otherOptions: List<MainOption>?
    ) {
        /**
         * The main image always comes first; null otherImages gives a one-entry list.
         */
        val photos: List<String>
            get() {
                val list = arrayListOf<String>()
                list.add(mainImage)
                otherImages?.let { list.addAll(it) }
                return list
            }
    }

    /**
     * message_im is the chat id; an empty one hides the message button. hasPhone may be null.
     */
    class Owner(
        val id: String,
        val name: String,
        val message_im: String,
        val hasPhone: Boolean?
    )

    /**
     * Wraps exactly one group, which is never null.
     */
    class MainOption(
        val group: OptionGroup
    )

    /**
     * options is non-null; a group with no values holds an empty list.
     */
    class OptionGroup(
        val name: String,
        val options: List<Option>
    )

    /**
     * One option value; only its name is shown.
     */
    class Option(
        val name: String
    )
}
