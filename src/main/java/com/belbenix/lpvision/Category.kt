/*
 * Holds one category's id and name, read by Gson from JSON.
 */
package com.belbenix.lpvision

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
