/*
 * Holds no state or logic; it only exposes the Hilt-injected friends service and auth repository
 * to its callers.
 */
package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel

import com.jalletia.android.data.AuthRepository
import com.jalletia.android.data.FriendsService

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

@HiltViewModel
class AddFriendViewModel @Inject constructor(
    val service: FriendsService,
    val auth: AuthRepository,
) : ViewModel()
