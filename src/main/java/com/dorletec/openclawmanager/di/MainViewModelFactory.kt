/*
 * Ignores the requested class and always builds a MainViewModel with the application, so it is
 * only meant for MainViewModel requests.
 */
package com.dorletec.openclawmanager.di

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dorletec.openclawmanager.ui.MainViewModel

/** 创建带 Application 的 [MainViewModel]。 */
class MainViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(application) as T
}
