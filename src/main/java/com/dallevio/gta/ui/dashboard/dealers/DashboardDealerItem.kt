/*
 * Holds one dealer row for DashboardDealerAdapter, keeping the source record beside its display
 * strings; favorite and phoneNumbers are the only mutable fields.
 */
package com.dallevio.gta.ui.dashboard.dealers

import com.dallevio.gta.bean.CategoryDealerList

class DashboardDealerItem(
        val dealer: CategoryDealerList,
        val hasPhone: Boolean,
        var favorite: Boolean,
        val id: String,
        val logo: String,
        val title: String,
        val stocks: String,
        val description: String,
        val address: String,
        val autorize: Boolean,
        var phoneNumbers: List<String>? = null
)
