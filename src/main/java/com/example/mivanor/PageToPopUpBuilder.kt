/*
 * Marks a popUpTo navigation as inclusive, so the target destination is popped too.
 */
package com.example.mivanor

import androidx.navigation.PopUpToBuilder

object PageToPopUpBuilder : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
