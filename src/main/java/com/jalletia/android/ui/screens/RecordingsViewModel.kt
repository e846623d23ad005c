package com.jalletia.android.ui.screens

import androidx.lifecycle.ViewModel

import com.jalletia.android.data.verification.VerificationJobQueue

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

/** Exposes the verification job queue (recordings list). */
@HiltViewModel
class RecordingsViewModel @Inject constructor(val queue: VerificationJobQueue) : ViewModel()
