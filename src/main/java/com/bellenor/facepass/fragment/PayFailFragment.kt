/*
 * Shows the payment-failure message held by the activity-scoped MainViewModel, updating the text
 * whenever failInfo changes.
 */
package com.bellenor.facepass.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.bellenor.facepass.base.BaseFragment
import com.bellenor.facepass.databinding.FragmentPayFailBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.viewmodel.MainViewModel

class PayFailFragment : BaseFragment<FragmentPayFailBinding>() {

    private val TAG: String = "PayFailFragment"


    /**
     * Scoped to the activity, so failure info set by other screens reaches this fragment.
     */
    private val mainVM: MainViewModel by activityViewModels()

    override fun getViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentPayFailBinding {
        return FragmentPayFailBinding.inflate(inflater, container, false)
    }

    override fun initView(savedInstanceState: Bundle?) {
        MyLog.i(TAG, "initview")
        mainVM.failInfo.observe(this) {
            // A null value leaves the previously shown text unchanged.
            binding.tvFailDes.text = it ?: return@observe
        }
    }
}
