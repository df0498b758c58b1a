/*
 * Drives a key-controlled presentation with two selectable rows, llFaceShow and llFaceDown. Up and
 * down move a "1" tag between the rows, and Enter clicks the tagged row. Escape hands control back
 * through btnClick(1). Choosing llFaceDown shows the hint panel; a second Enter empties the local
 * face library through FaceApi and then pulls face records page by page from
 * MainViewModel.deviceSync, batch-registering each page. Paging is a chain of coroutines in the
 * view model's scope, each scheduling the next page after a delay, while the visibility of flHint
 * and llDown decides which keys have any effect.
 */
package com.bellenor.facepass.presentation

import android.content.Context
import android.os.Bundle
import android.util.Base64
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.viewModelScope
import com.example.datalibrary.api.FaceApi
import com.example.datalibrary.manager.FaceSDKManager
import com.example.datalibrary.model.User
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.R
import com.bellenor.facepass.activity.MainActivity
import com.bellenor.facepass.bean.FaceInfoBean
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.databinding.PresentationFaceManagerBinding
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.utils.MMKVUtils
import com.bellenor.facepass.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * btnClick receives 0 once the nested FaceShowPresentation is dismissed, and 1 when Escape is
 * pressed while no download progress is showing.
 */
class FaceManagerPresentation (context: Context, display: Display, var btnClick:(Int) -> Unit) :
    BasePresentation(context, display) {
    /**
     * The binding is set in onCreate; the sync code and its delayed callbacks reach it only
     * through safe calls.
     */
    internal var binding: PresentationFaceManagerBinding? = null
    private lateinit var facePresentation: FaceShowPresentation

    private var buttonList: List<LinearLayout>? = null

    /**
     * This is the position of the tagged row in buttonList. Each move first recomputes it from the
     * tags, so the "1" tag, not this field, decides which row is marked.
     */
    private var currentIndex = 0

    private var TAG = FaceManagerPresentation::class.java.simpleName
    private val viewModel: MainViewModel by lazy {
        (context as MainActivity).viewModel
    }

    /**
     * Sync always starts from this page; later pages are passed along as arguments, not stored.
     */
    val page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyLog.i(TAG,"onCreate")
        binding = PresentationFaceManagerBinding.inflate(layoutInflater)

        setContentView(binding!!.root)

        binding?.apply {
            // The stored face mode picks the row marked at start: FACE_DOWN_MODE marks index 1,
            // and any other value marks index 0.
            currentIndex = if (MMKVUtils.getInt(Constants.FACE_MODE_KEY) == Constants.FACE_DOWN_MODE) {
                1
            } else {
                0
            }
            buttonList = listOf(
                llFaceShow,
                llFaceDown
            )
            buttonList!![currentIndex].tag = "1"
            changeFocus(currentIndex)

            // llFaceShow opens a FaceShowPresentation on the same display. llFaceDown only reveals
            // the hint panel; the download itself waits for Enter in dispatchKeyEvent.
            llFaceShow.setOnClickListener {
                showFacePresentation(display)
            }

            llFaceDown.setOnClickListener {
                flHint.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The nested presentation's callback dismisses it and then reports 0 through btnClick.
     * facePresentation is lateinit, so it holds a value only after this method has run.
     */
    private fun showFacePresentation(display: Display) {
        facePresentation = FaceShowPresentation(context,display,{
            facePresentation.dismiss()
            btnClick(0)
        })
        facePresentation.show()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        MyLog.d(TAG,"按键事件：${event.keyCode}")
        // Only key-up events are handled here; key-down and any other action fall through to the
        // default dispatch at the end.
        if (event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    //向上移动焦点
                    if (binding?.flHint?.visibility == View.GONE) {
                        moveFocusUp()
                    }
                    return true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // 向下移动焦点
                    if (binding?.flHint?.visibility == View.GONE ) {
                        moveFocusDown()
                    }
                    return true
                }

                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> {

                    // Enter has three outcomes. With the panel hidden, it clicks the tagged row.
                    // With the panel shown and no progress view, it starts the download. With the
                    // progress view already visible, it does nothing, so a second download cannot
                    // start on top of the first.
                    if (binding?.flHint?.visibility == View.VISIBLE) {
                        if (binding?.llDown?.visibility == View.GONE) {
                            //确认
                            binding?.apply {
                                tvHint.visibility = View.GONE
                                llDown.visibility = View.VISIBLE
                            }
                            //先清空人脸库，再同步数据
                            FaceApi.getInstance().userClean()
                            // The fixed 2000 ms pause gives userClean time to finish before page 1
                            // is requested; nothing here confirms that the clean actually
                            // completed.
                            viewModel.viewModelScope.launch {
                                //等待清空人脸库成功
                                delay(2000)
                                syncFaceData(page)
                            }
                        }
                    } else {
                        //点击当前选中项
                        buttonList?.find { it.tag == "1" }?.performClick()
                    }
                    return true
                }

                // 处理 ESC 键
                KeyEvent.KEYCODE_ESCAPE -> {
                    // 如果弹窗正在显示且未隐藏，则拦截事件
                    if (binding?.flHint?.visibility == View.VISIBLE &&
                        binding?.llDown?.visibility == View.VISIBLE
                    ) {
                        // While the progress view is visible, Escape is consumed so the screen
                        // cannot be left in the middle of a download.
                        return true
                    }
                    btnClick(1)
                    return true
                }

                // Back and Delete close the hint panel only before a download starts. They are
                // always consumed, so they never reach the default handling.
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DEL -> {
                    if (binding?.flHint?.visibility == View.VISIBLE) {
                        if (binding?.llDown?.visibility == View.GONE) {
                            binding?.flHint?.visibility = View.GONE
                        }
                    }
                    return true
                }

                else -> {
                    return super.dispatchKeyEvent(event)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Requests one page of 100 records, registers its rows, updates the progress text and, if more
     * pages remain, calls itself for page + 1 after 5 s. The chain ends on the last page, on a
     * failed or null result, or on an exception caught here. Each of these paths resets the panel
     * after a short pause.
     */
    internal fun syncFaceData(page:Int) {
        try {
            viewModel.deviceSync(page, 100) { result ->
                result?.let {
                    it.apply {
                        if (this.isSuccess) {
                            // 设置为非首次运行
                            Constants.setFirstRun(0)

                            //判断是否还有更多数据需要同步
                            data?.let { listBean ->
                                // 总数为null时按0处理
                                val total = (listBean.total ?: "0").toInt()

                                // 计算总页数
                                val totalPages =
                                    if (listBean.size > 0) {
                                        // The page count is total divided by the returned size,
                                        // rounded up. For example, a total of 250 with a size of
                                        // 100 gives 2 remainder 50, so 3 pages; a size of 0 or
                                        // less counts as a single page.
                                        val size = listBean.size

                                        if (total % size == 0) {
                                            total / size
                                        } else {
                                            total / size + 1
                                        }

                                    } else {
                                        1
                                    }

                                // With a total of 0 and a positive size, totalPages is 0, so page
                                // 1 fails the range check below and no further page is scheduled;
                                // only this branch updates the UI.
                                if (total == 0) {
                                    binding?.tvProgress?.text = "没有人脸信息"
                                    viewModel.viewModelScope.launch {
                                        delay(1000)
                                        binding?.apply {
                                            flHint.visibility = View.GONE
                                            llDown.visibility = View.GONE
                                            tvHint.visibility = View.VISIBLE
                                            tvProgress.text = "获取中：0%"
                                        }
                                    }
                                }

                                // 检查当前页是否合法
                                if (page > totalPages || page < 1) {
                                } else {
                                    MyLog.i("syncData","当前页：${page}, 总页数：$totalPages")
                                    MyLog.d(TAG,"当前页：${page}, 总页数：$totalPages")

                                    // 处理当前页的数据
                                    listBean.rows?.let { rows -> addFaceUsers(rows) }

                                    // On the last page the progress reads "获取完成" briefly, then the
                                    // panel returns to its idle text and the default progress
                                    // label.
                                    if (page == totalPages) {
                                        //更新UI
                                        binding?.tvProgress?.text = "获取完成"
                                        viewModel.viewModelScope.launch {
                                            delay(500)
                                            binding?.apply {
                                                flHint.visibility = View.GONE
                                                llDown.visibility = View.GONE
                                                tvHint.visibility = View.VISIBLE
                                                tvProgress.text = "获取中：0%"
                                            }
                                        }
                                    } else {
                                        // The percentage counts rows fetched so far against the
                                        // total. For example, page 2 with a size of 100 and a
                                        // total of 250 gives 200 / 250 × 100 = 80.0%.
                                        val percent = (page * listBean.size).toDouble() / total * 100
                                        // 格式化为一位小数
                                        val formattedPercent = String.format("%.1f", percent) + "%"
                                        //更新UI
                                        binding?.tvProgress?.text = "获取中：$formattedPercent"
                                    }
                                }

                                // The next request is scheduled only after this page's rows have
                                // gone through addFaceUsers, followed by a 5000 ms pause.
                                if (page < totalPages) {
                                    MyLog.d(TAG,"多条当前页：${page + 1}, 总页数：$totalPages")
                                    MyLog.i("syncData", "---当前页：第${page + 1}页, 总页数：$totalPages")
                                    viewModel.viewModelScope.launch {
                                        delay(5000)
                                        syncFaceData(page + 1)
                                    }
                                }
                            }
                        } else {
                            // 请求失败，停止递归调用
                            //更新UI
                            binding?.tvProgress?.text = "数据同步失败，请稍后再试"
                            viewModel.viewModelScope.launch {
                                delay(1000)
                                binding?.apply {
                                    flHint.visibility = View.GONE
                                    llDown.visibility = View.GONE
                                    tvHint.visibility = View.VISIBLE
                                    tvProgress.text = "获取中：0%"
                                }
                            }
                        }
                    }
                } ?: run {
                    // 请求失败，停止递归调用
                    //更新UI
                    binding?.tvProgress?.text = "数据同步失败，请稍后再试"
                    viewModel.viewModelScope.launch {
                        delay(1000)
                        binding?.apply {
                            flHint.visibility = View.GONE
                            llDown.visibility = View.GONE
                            tvHint.visibility = View.VISIBLE
                            tvProgress.text = "获取中：0%"
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 捕获异常并记录日志
            val errorMessage = "同步数据时发生错误：${e.message}"
            // The failure is logged and reported to Bugly as a caught exception, and then the
            // panel is reset the same way as on the other failure paths.
            MyLog.e(errorMessage, e)
            CrashReport.postCatchedException(e)
            binding?.tvProgress?.text = "数据同步失败，请稍后再试"
            viewModel.viewModelScope.launch {
                delay(1000)
                binding?.apply {
                    flHint.visibility = View.GONE
                    llDown.visibility = View.GONE
                    tvHint.visibility = View.VISIBLE
                    tvProgress.text = "获取中：0%"
                }
            }
        }
    }


    /**
     * 批量注册人脸信息
     * 任一条目缺少特征值时整批放弃
     */
    private fun addFaceUsers(beanList: List<FaceInfoBean>) {
        // An empty page registers nothing and skips the userBatchAdd call.
        if (beanList.isEmpty()) {
            return
        }
        //批量处理
        val users = beanList.map { bean ->
            User().apply {
                groupId = "0"
                userId = bean.memberid ?: ""
                userName = bean.membername ?: ""
                // Because map and apply are inline, this return leaves addFaceUsers itself, so one
                // missing feature drops the whole page, including rows already mapped. Each
                // feature string is Base64-decoded into the bytes stored on User.
                feature = Base64.decode(bean.feature?.toByteArray() ?: return, Base64.DEFAULT)
                imageName = bean.imgurl ?: ""
                phone = bean.phone ?: ""
            }
        }

        //默认同步成功后自动将人脸数据写入人脸数据库
        val state = FaceApi.getInstance().userBatchAdd(users)
        // The batch result is only logged; a failed batch does not stop or fail the paging chain.
        MyLog.d(TAG, "批量注册人脸库结果：$state")
    }

    /**
     * 单条注册或更新人脸信息
     */

    private fun addFaceUser(bean: FaceInfoBean) {
        // 提前声明变量
        val memberId = bean.memberid ?: ""
        val imgUrl = bean.imgurl ?: ""
        val userName = bean.membername ?: ""
        val phone = bean.phone ?: ""

        // 使用 featureByte 替代多次判空
        val featureByte = bean.feature?.toByteArray()?.let {
            // The feature is Base64-decoded here; when it is missing, the method returns before
            // any database lookup.
            Base64.decode(it, Base64.DEFAULT)
        } ?: return  // 特征值缺失时直接返回

        MyLog.d(TAG, "人脸信息memberId:$memberId==name:$userName")

        try {
            //支持覆盖
            // 判断用户是否存在
            val isExist = !FaceApi.getInstance().getUserListByUserId(memberId).isNullOrEmpty()

            // A user found by memberId is updated in place and any other is registered, so
            // repeated calls for the same member overwrite the entry instead of adding a
            // duplicate.
            if (isExist) {
                // 更新用户信息
                val state = FaceApi.getInstance().updateUserInfo(
                    memberId, userName, imgUrl, featureByte, phone
                )
                MyLog.d(TAG, "更新人脸库结果：$state")
            } else {
                // 注册新用户
                val state = FaceApi.getInstance().registerUserIntoDBmanager(
                    null, memberId, userName, imgUrl, null, featureByte, phone
                )
                MyLog.d(TAG, "注册人脸库结果：$state")
            }

            // initPush runs after every update or registration that does not throw, using this
            // presentation's context.
            FaceSDKManager.getInstance().initPush(context)

        } catch (e: Exception) {
            // 处理异常
            val errorMessage = "处理人脸数据时发生错误：${e.message}"
            MyLog.e(errorMessage, e)
            CrashReport.postCatchedException(e)
            e.printStackTrace()
            MyLog.i(TAG, Unit.toString())
        }
    }
    private fun moveFocusUp() {
        buttonList?.let {
            // indexOfFirst returns -1 when no row is tagged "1"; the range guard then skips the
            // move.
            currentIndex = it.indexOfFirst { btn -> btn.tag == "1" }
            if (currentIndex > 0 && currentIndex < it.size) {
                changeFocus(currentIndex - 1)
            }
        }
    }

    private fun moveFocusDown() {
        buttonList?.let {
            currentIndex = it.indexOfFirst { btn -> btn.tag == "1" }
            // With two rows, only index 0 can move down, and it moves to index 1.
            if (currentIndex in 0..<(it.size - 1)) {
                changeFocus(currentIndex + 1)
            }
        }
    }
    /**
     * Marks exactly one row with the "1" tag and the big shadow background, and resets every other
     * row to "0" and the white background. An index outside the list clears every mark.
     */
    private fun changeFocus(index: Int) {
        buttonList?.forEachIndexed { i, btn ->
            if (i == index) {
                btn.tag = "1"
                btn.setBackgroundResource(R.mipmap.ic_shadow_big_bg)
            } else {
                btn.tag = "0"
                btn.setBackgroundResource(R.mipmap.ic_white_bg)
            }
        }
    }

}
