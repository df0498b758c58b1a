/*
 * Base class for ViewBinding fragments. onCreateView creates the binding from the subclass and
 * returns its root, onViewCreated then calls initView, and onDestroyView drops the binding, so the
 * fragment holds no view after its view is destroyed.
 */
package com.bellenor.facepass.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<DB : ViewBinding> : Fragment() {

    private var _binding: DB? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    protected val binding: DB get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = getViewBinding(inflater, container)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    abstract fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): DB

    abstract fun initView(savedInstanceState: Bundle?)
}
