/*
 * Inflates FragmentPayStatusBinding for display; initView adds nothing beyond one log line, so
 * what the screen shows comes entirely from that layout.
 */
package com.bellenor.facepass.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bellenor.facepass.base.BaseFragment
import com.bellenor.facepass.databinding.FragmentPayStatusBinding
import com.bellenor.facepass.log.MyLog

class PayStatusFragment : BaseFragment<FragmentPayStatusBinding>() {

    private val TAG: String = "PayStatusFragment"

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPayStatusBinding {
        // Passing false for attachToRoot means the container only supplies layout parameters and
        // the view is not added to it here.
        return FragmentPayStatusBinding.inflate(inflater, container, false)
    }

    override fun initView(savedInstanceState: Bundle?) {
        MyLog.i(TAG, "initview")
    }
}
