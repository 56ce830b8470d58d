package com.dallevio.gta.ui.dashboard.announce

/**
 * One row of the dashboard ad list. lastVisit holds "city, date added"; othersDescription the
 * mileage and the first option of each main option group; ownerId the owner's user id, compared
 * with the signed-in user to hide the call button. phoneNumbers is filled once a call has loaded
 * them.
 */
class AnnounceItem(
        val hasPhone: Boolean,
        var favoriteLoading: Boolean,
        val id: String,
        val title: String,
        val price: String,
        val photos: List<String>,
        val lastVisit: String,
        val premium: Boolean,
        val ownerName: String,
        val othersDescription: List<String>,
        val integrations: List<Any> = emptyList(),
        val ownerId: String,
        var phoneNumbers: List<String>? = null
)
