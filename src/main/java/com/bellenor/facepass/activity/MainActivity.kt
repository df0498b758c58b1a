/*
 * Drives a two-screen face-payment cashier from the main display: a chain of permission checks
 * (overlay, then all-files access on Android 11+, then runtime permissions) ends in mainInit,
 * which stores the device SN, puts login or payment dialogs on the second display, starts the
 * background login worker, authorizes the face SDK offline, loads models and the local face
 * database, and checks for app updates. Payment state from MainViewModel swaps the fragment on
 * this screen and announces the result by text-to-speech, or by a raw sound clip when speech is
 * not ready. The second-display dialogs hand control to each other through their close callbacks.
 * A "sync_face" event-bus message pages face records from the server into the local face library.
 * onDestroy closes the dialogs and releases the load task, audio, speech engine, event-bus
 * subscription and updater.
 */
package com.bellenor.facepass.activity

import android.Manifest
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import com.baidu.idl.main.facesdk.FaceAuth
import com.baidu.idl.main.facesdk.callback.Callback
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.example.datalibrary.api.FaceApi
import com.example.datalibrary.listener.DBLoadListener
import com.example.datalibrary.listener.SdkInitListener
import com.example.datalibrary.manager.FaceSDKManager
import com.example.datalibrary.model.User
import com.gyf.immersionbar.ImmersionBar
import com.tencent.bugly.crashreport.CrashReport
import com.bellenor.facepass.R
import com.bellenor.facepass.base.BaseActivity
import com.bellenor.facepass.bean.FaceInfoBean
import com.bellenor.facepass.bean.MessageEvent
import com.bellenor.facepass.common.Constants
import com.bellenor.facepass.databinding.ActivityMainBinding
import com.bellenor.facepass.face.utils.ConfigUtils
import com.bellenor.facepass.face.model.SingleBaseConfig
import com.bellenor.facepass.face.utils.FaceUtils
import com.bellenor.facepass.fragment.PayFailFragment
import com.bellenor.facepass.fragment.PayStatusFragment
import com.bellenor.facepass.fragment.WaitPayFragment
import com.bellenor.facepass.log.MyLog
import com.bellenor.facepass.presentation.FaceManagerPresentation
import com.bellenor.facepass.presentation.LoginPresentation
import com.bellenor.facepass.presentation.MainPresentation
import com.bellenor.facepass.presentation.PaymentPresentation
import com.bellenor.facepass.service.MqttService
import com.bellenor.facepass.utils.AppUpdateUtils
import com.bellenor.facepass.utils.DeviceUtils
import com.bellenor.facepass.utils.MMKVUtils
import com.bellenor.facepass.utils.PermissionUtil
import com.bellenor.facepass.utils.TwoScreenUtil
import com.bellenor.facepass.viewmodel.MainViewModel
import com.bellenor.facepass.work.LoginWorker

import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** 主页面 */
class MainActivity : BaseActivity<ActivityMainBinding>() {
    val TAG = "MainActivity"
    /**
     * Created lazily and scoped to this activity, so viewModel below and every callback here share
     * one MainViewModel instance.
     */
    val vm by viewModels<MainViewModel>()
    val viewModel: MainViewModel
        get() = vm
    override fun getViewBinding() = ActivityMainBinding.inflate(layoutInflater)
    /**
     * Handle to the face database load submitted by initDBApi; it is cancelled before a newer load
     * starts and again in onDestroy.
     */
    private var future: Future<*>? = null
    /**
     * Each status fragment is created on the first payment state that needs it and reused
     * afterwards, so switchContent can show and hide it instead of adding it again.
     */
    private var waitPayFragment: WaitPayFragment? = null
    private var payStatusFragment: PayStatusFragment? = null

    /**
     * Replaced on each version-check response that carries apk data, and released in onDestroy.
     */
    var appUpdateUtils: AppUpdateUtils? = null

    //支付状态
    private var payFailFragment: PayFailFragment? = null

    /**
     * Each field holds the most recent dialog of that kind shown on the second display; a new show
     * call replaces it, and onDestroy dismisses whatever is left.
     */
    private var paymentPresentation: PaymentPresentation? = null
    private var loginPresentation: LoginPresentation? = null
    private var mainPresentation: MainPresentation? = null
    private var facePresentation: FaceManagerPresentation? = null

    /**
     * Fragment currently visible in the container; switchContent hides it before showing another.
     */
    private var currentFragment: Fragment? = null

    /**
     * Set by initSecondScreen to the second entry of the display list; it stays null when only one
     * display exists, and then no second-screen dialog is shown.
     */
    var secondDisplay: Display? = null

    //当前数据是否加载完成
    var isDBLoad = false
     /**
      * Set to true once the version-check callback in checkVersionUpdate has run.
      */
     var isFirstUpdate = false

    // 悬浮窗及文件权限请求码
    val overlayPermissionRequestCode = 1001
    //同步数据 页数
    val firstPage = 1
    /**
     * When every permission is already granted, checkOverlayPermission reaches mainInit inside
     * this call, before the payment observer is attached. Otherwise a settings screen opens and
     * the flow continues in onActivityResult. Registering on the event bus here pairs with the
     * unregister in onDestroy.
     */
    override fun initView(savedInstanceState: Bundle?) {
        MyLog.i(TAG, "initview")
        ImmersionBar.with(this).statusBarDarkFont(false).transparentStatusBar().init()
        checkOverlayPermission()
        //监听支付状态变化
        listenObserver()
        // 检查是有 token 并尝试启动 MQTT 服务
        if (MMKVUtils.getString(Constants.KEY_TOKEN, "").length > 0){
            MqttService.toStart(this)
        }
        // Speech starts asynchronously; until its callback succeeds, isTTSInitialized stays false
        // and payment results play raw audio instead.
        initTTS()
        // 注册事件总线
        EventBus.getDefault().register(this)

    }

    /**
     * Reached only from the permission checks, once every grant needed on this Android version is
     * in place.
     */
    private fun mainInit() {
        //保存设备SN号
        saveDeviceSn()
        // The second screen is set up before the face SDK work, so the login or payment dialog
        // appears while licensing and model loading are still running.
        initSecondScreen()
        //启动后台轮询
        LoginWorker.startLogin()
        //初始化人脸SDK
        initFaceAuth()
        // Does nothing without a stored token; the login dialog's callback calls it again once a
        // token exists.
        checkVersionUpdate()
    }

    /**
     * The result is handled in the view model callback: failure or missing data ends the check;
     * otherwise a test-device filter runs before AppUpdateUtils gets the apk details.
     */
    private fun checkVersionUpdate() {
        if (MMKVUtils.getString(Constants.KEY_TOKEN).isNotEmpty()){
            vm.getCheckVersion { response ->
                // 所有手动调用，都代表第一次更新已经发起
                isFirstUpdate = true
                // 成功且有数据才进行更新检查
                if (response?.isSuccess == true) {
                    // A successful response with null data leaves the update untouched.
                    response.data?.let { data ->
                        // 检查是否需要跳过更新
                        if (data.testsn?.isNotEmpty() == true
                            && !data.testsn.contains(DeviceUtils.getSN(this))) {
                            // When testsn is non-empty, only a device whose SN it contains goes on
                            // to update; a null or empty testsn lets every device through.
                            return@getCheckVersion
                        }

                        // 只在需要更新时执行更新流程
                        data.apkversiondto?.let { apkData ->
                            appUpdateUtils = AppUpdateUtils()
                            // A new AppUpdateUtils is made per response, and the field keeps only
                            // the latest one for release in onDestroy.
                            appUpdateUtils?.checkUpdate(this, apkData)
                        }
                    }
                }
            }
        }
    }

    // 权限检查和申请
    private fun checkPermission() {
        // isGranted decides between going straight to mainInit and running the request flow in
        // checkMPermission.
        val (isGranted, deniedPermissions) = PermissionUtil.checkPermissions(
            this,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // 先判断Android版本 再处理权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, all-files access must be in place before the runtime
            // permissions are looked at.
            if (Environment.isExternalStorageManager()) {
                if (isGranted) {
                    mainInit()
                } else {
                    checkMPermission()
                }
            } else {
                // Uses the same request code as the overlay screen, so returning from here lands
                // in onActivityResult's overlay branch, which calls checkPermission again.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:$packageName")
                startActivityForResult(intent, overlayPermissionRequestCode)
            }
        } else {
            // Below Android 11 there is no all-files step, so only the runtime permissions are
            // checked.
            checkMPermission()
        }
    }

    /**
     * Checks the four permissions again and, when any is missing, requests them; only the
     * AllGranted result calls mainInit, and both denial results end the flow without starting the
     * SDK or the second screen.
     */
    private fun checkMPermission() {
        // 检查权限
        val (isGranted, deniedPermissions) = PermissionUtil.checkPermissions(
            this,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (!isGranted) {
            // 申请权限
            PermissionUtil.requestPermissions(
                activity = this,
                permissions = listOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                rationaleConfig = PermissionUtil.RationaleConfig(
                    title = "需要权限说明",
                    message = "请允许以下权限以保证功能正常使用"
                )
            ) { result ->
                when (result) {
                    is PermissionUtil.PermissionResult.AllGranted -> // 所有权限已授予
                        mainInit()
                    is PermissionUtil.PermissionResult.Denied -> // 权限被拒绝
                        Unit
                    is PermissionUtil.PermissionResult.PermanentlyDenied -> // 权限被拒绝且不再询问
                        Unit
                }
            }
        } else {
            mainInit()
        }
    }


    /**
     * 保存设备SN号
     */
    private fun saveDeviceSn() {
        // 获取设备sn
        val sn = DeviceUtils.getSN(this)
        // The SN is stored only when DeviceUtils returns one, but the log line below prints it
        // either way.
        sn?.let {
            MMKVUtils.put(Constants.KEY_DEVICE_SN, it)
        }
        MyLog.i(TAG,"设备sn："+ sn)
    }

    //初始化人脸SDK
    private fun initFaceAuth() {
        // Both values are computed before the check, so initConfig runs even when the config file
        // does not exist.
        val configExists = ConfigUtils.isConfigExist(this)
        val configInit = ConfigUtils.initConfig()
        if (!configExists || !configInit) {
            Toast.makeText(this, "初始配置失败,将重置文件内容为默认配置", Toast.LENGTH_SHORT).show()
        }
        // Runs whatever the outcome above, overwriting the camera and direction fields and writing
        // them back to the config file.
        setDefaultConfig()
        // A fresh FaceAuth is created on every call, and its device ID is logged before licensing
        // starts.
        bdFaceAuth = FaceAuth()
        // 获取设备id
        val deviceId = bdFaceAuth?.getDeviceId(this)
        MyLog.i(TAG,"设备ID" + deviceId)
        // 离线授权，验证本地授权文件
        bdFaceAuth?.initLicenseOffLine(this,
            object : Callback {
                override fun onResponse(code: Int, response: String) {
                    // 授权需要耗时 调回主线程处理授权结果
                    runOnUiThread {
                        // Code 0 goes on to model loading. Every other code shows a toast: -1, 4,
                        // 7, 11 and 14 each have a fixed message, with 11 and 14 sharing one and 4
                        // and 7 sharing another, and any other code shows the code itself.
                        if (code == 0) {
                            // 初始化sdk模型
                            initListener()
                        } else {
                            when (code) {
                                -1 -> {
                                    ToastUtils.showShort("未检测到License.zip文件")
                                }

                                14 -> {
                                    ToastUtils.showShort("激活失败，License.zip文件对应的序列号不在有效期范围内")
                                }

                                11 -> {
                                    ToastUtils.showShort("激活失败，License.zip文件对应的序列号不在有效期范围内")
                                }

                                4 -> {
                                    ToastUtils.showShort("激活失败，设备硬件指纹与License.zip不符")
                                }

                                7 -> {
                                    ToastUtils.showShort("激活失败，设备硬件指纹与License.zip不符")
                                }

                                else -> ToastUtils.showShort("授权失败,错误码：$code")
                            }
                            // Failures go both to the file log and to LogUtils, together with the
                            // SDK's response text.
                            MyLog.e(TAG,"设备授权失败" + code + "==" + response)
                            LogUtils.d(TAG, "授权失败" + code + "==" + response)
                        }
                    }

                }
            }
        )
    }

    /**
     * When FaceSDKManager.initStatus is 0, model loading is skipped and the local database loads
     * at once; any other value loads the models first, and the database follows only from
     * initModelSuccess.
     */
    private fun initListener() {
        if (FaceSDKManager.initStatus != 0) {
            FaceSDKManager.getInstance()
                .initModel(
                    this,
                    FaceUtils.getInstance().getBDFaceSDKConfig(),
                    object : SdkInitListener {
                        override fun initStart() {
                            //开始初始化模型
                        }

                        // The database load starts before initModelSuccess is set to true.
                        override fun initModelSuccess() {
                            initDBApi()
                            FaceSDKManager.initModelSuccess = true
                            MyLog.d(TAG,"模型加载成功，欢迎使用")
                        }

                        override fun initLicenseSuccess() {
                        }

                        override fun initLicenseFail(errorCode: Int, msg: String) {
                            //License相关信息初始化失败

                        }

                        // The flag is cleared on every model failure, but the retry toast is left
                        // out for error code -12.
                        override fun initModelFail(errorCode: Int, msg: String) {
                            FaceSDKManager.initModelSuccess = false

                            if (errorCode != -12) {
                                ToastUtils.showShort("模型加载失败，请尝试重启应用")
                            }
                        }

                    }
                )
        } else {
            //初始化本地人脸库
            initDBApi()
            FaceSDKManager.initModelSuccess = true
        }
    }

    private fun initDBApi() {
        if (future != null) {
            if (!future!!.isDone) {
                future!!.cancel(true)
            }
        }
        // Cleared on each new load and set to true again by the completion callbacks below.
        isDBLoad = false
        // Each load gets a fresh single-thread executor, shut down once its load is done. Any
        // earlier load that is still running is cancelled first, so only the newest load can set
        // the users.
        val executor = Executors.newSingleThreadExecutor()
        future = executor
            .submit {
                // The listener callbacks arrive away from the main thread, so each result is
                // posted to the UI thread before the users are handed to FaceApi.
                FaceApi.getInstance().init(object :
                    DBLoadListener {
                    override fun onStart(successCount: Int) {
                    }

                    override fun onLoad(
                        finishCount: Int,
                        successCount: Int,
                        progress: Float
                    ) {
                    }


                    override fun onComplete(
                        users: MutableList<out User?>,
                        successCount: Int
                    ) {
                        // Handing users to FaceApi on the UI thread keeps this write in the same
                        // thread as the rest of the activity's state changes.
                        runOnUiThread {

                            FaceApi.getInstance()
                                .setUsers(users as MutableList<User>?)
                            MyLog.i(TAG, "人脸成功数：" + successCount)
                            if (successCount > 5000 || successCount == 0) {
                                isDBLoad = true
                            }
                        }
                    }

                    // Even on failure, the users loaded so far are handed to FaceApi, the counts
                    // are shown in a toast, and loading is marked done.
                    override fun onFail(
                        finishCount: Int,
                        successCount: Int,
                        users: MutableList<out User?>
                    ) {
                        runOnUiThread {
                            FaceApi.getInstance()
                                .setUsers(users as MutableList<User>?)
                            MyLog.i(TAG, "人脸成功数：" + successCount + "完成：" + finishCount)
                            ToastUtils.showShort("人脸库加载失败,共" + successCount + "条数据, 已加载" + finishCount + "条数据")
                            isDBLoad = true
                        }
                    }

                }, this)
            }
        // shutdown lets the submitted load finish but takes no new tasks, so the thread ends once
        // the load returns.
        executor.shutdown()
    }

    private fun loadProgress(loadedCount: Float) {
        Handler().postDelayed({
            binding.progressBar.progress =
                (loadedCount / 5000f * 100).toInt()
            binding.progressText.text =
                (loadedCount / 5000f * 100).toInt().toString() + "%"

            if (loadedCount < 5000f) loadProgress(
                loadedCount + 100
            ) else {
                binding.progressGroup.visibility =
                    View.GONE
                isDBLoad = true
            }
        }, 10)
    }

    /**
     * Created in initFaceAuth; used there for the device ID and offline licensing.
     */
    private var bdFaceAuth: FaceAuth? = null

    //绑定配置文件
    private fun setDefaultConfig() {
        // Forces RGB camera 0, activeModel 1, and zero for every video and detect direction and
        // mirror flag; modifyJson then saves these values to the config file.
        SingleBaseConfig.getBaseConfig().setRgbCameraId(0)
        SingleBaseConfig.getBaseConfig().activeModel = 1
        SingleBaseConfig.getBaseConfig().rgbVideoDirection = 0
        SingleBaseConfig.getBaseConfig().nirVideoDirection = 0
        SingleBaseConfig.getBaseConfig().rgbDetectDirection = 0
        SingleBaseConfig.getBaseConfig().nirDetectDirection = 0
        SingleBaseConfig.getBaseConfig().mirrorVideoRGB = 0
        SingleBaseConfig.getBaseConfig().mirrorVideoNIR = 0
        SingleBaseConfig.getBaseConfig().mirrorDetectRGB = 0
        SingleBaseConfig.getBaseConfig().mirrorDetectNIR = 0
        ConfigUtils.modifyJson()
    }

    /**
     * 监听支付状态
     */
    private fun listenObserver() {
        // The observer is tied to this activity's lifecycle, so state changes are delivered only
        // while the activity is started.
        lifecycleScope.launch {
            vm.payState.observe(this@MainActivity){
                MyLog.d(TAG,"支付状态$it")
                // State 0 shows the waiting fragment, 1 opens FaceActivity without changing the
                // fragment, 2 and 3 announce success or failure and show their fragment, and any
                // other value is only logged.
                when(it) {
                    0 -> {
                        if (waitPayFragment == null) {
                            waitPayFragment = WaitPayFragment()
                        }
                        switchContent(waitPayFragment!!)
                    }
                    1 -> {
                        toFaceActivity()
                    }
                    2 -> {
                        //支付成功
                        if (isTTSInitialized) {
                            // A null price counts as 0.0; the "#.##" pattern drops trailing zeros,
                            // so 12.50 is spoken as 12.5 and 8.0 as 8.
                            val price = (vm.payprice.value ?: 0.0)
                            speak("已支付" + DecimalFormat("#.##").format(price) + "元")
                        } else {
                            // Used when speech never initialized, or failed on the language
                            // setting in initTTS.
                            playAudioResource(R.raw.pay_suc)
                        }
                        if (payStatusFragment == null) {
                            payStatusFragment = PayStatusFragment()
                        }
                        switchContent(payStatusFragment!!)
                    }

                    3->{
                        if (isTTSInitialized) {
                            speak("支付失败")
                        } else {
                            playAudioResource(R.raw.pay_fail)
                        }
                        if (payFailFragment == null) {
                            payFailFragment = PayFailFragment()
                        }
                        switchContent(payFailFragment!!)
                    }

                }
            }

        }
    }

    private fun toFaceActivity() {
        startActivity(Intent(this, FaceActivity::class.java))
    }

    /**
     * 检查是否需要授予“显示在其他应用上层”的权限
     *
     * 如果用户未授予该权限，则会跳转到设置页面让用户手动授予权限
     */
    private fun checkOverlayPermission() {
        // Only Android 6.0 and later have the runtime overlay permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // 如果没有权限，引导用户到设置页面手动授予权限
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:$packageName")
                )
                // The result returns to onActivityResult, which checks the overlay again and then
                // continues with checkPermission.
                startActivityForResult(intent, overlayPermissionRequestCode)
            } else {
                checkPermission()
            }
        } else {
            // Android 6.0以下版本默认拥有该权限
            checkPermission()
        }
    }

    /**
     * Called from onActivityResult and again from mainInit, so the token check below decides anew
     * on each call which dialog to open.
     */
    private fun initSecondScreen() {
        val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        val displays = displayManager.displays
        // 如果显示设备数量大于1，说明有外接副屏
        if (displays.size > 1) {
            // Only index 1 is used; with three or more displays, the later ones are ignored.
            secondDisplay = displays[1]

        } else {
            // Leaves early without changing secondDisplay or the dialogs already shown.
            Toast.makeText(this, "未找到副屏!!!", Toast.LENGTH_LONG).show()
            return
        }
        // This runs again from mainInit after onActivityResult: the screen shown before is closed.
        loginPresentation?.dismiss()
        paymentPresentation?.dismiss()
        //如果没有token，显示登录界面
        if (MMKVUtils.getString(Constants.KEY_TOKEN).isEmpty()) {
            // 显示登录界面
            showLoginPresentation(secondDisplay!!)
        } else {
            // 显示支付界面
            showPaymentPresentation(secondDisplay!!,
                MMKVUtils.getInt(Constants.CASHIER_MODE_KEY, Constants.CASHIER_FLEXIBLE_MODE)
            )
        }

    }

    /**
     * 显示登录界面
     */
    private fun showLoginPresentation(display: Display) {
        // After login the token exists, so the callback runs the version check and then opens the
        // payment dialog in the stored cashier mode, or flexible mode when none is stored.
        loginPresentation = LoginPresentation(this, display) {
            loginPresentation?.dismiss()
            // 显示支付界面
            checkVersionUpdate()
            showPaymentPresentation(display,MMKVUtils.getInt(Constants.CASHIER_MODE_KEY, Constants.CASHIER_FLEXIBLE_MODE))
        }
        loginPresentation?.show()
    }

    /**
     * 显示收银界面
     */
    private fun showPaymentPresentation(display: Display, modeType: Int) {
        // The callback's argument is not read; any close of the payment dialog leads to the main
        // dialog.
        paymentPresentation = PaymentPresentation(this, display, modeType) {type->
            paymentPresentation?.dismiss()
            showMainPresentation(display)
        }
        paymentPresentation?.show()
    }

    /**
     * 显示人脸收银界面
     */
    private fun showFacePresentation(display: Display) {
        // Stores face mode as the cashier mode, so a later login opens the payment dialog in face
        // mode.
        MMKVUtils.put(Constants.CASHIER_MODE_KEY, Constants.CASHIER_FACE)
        facePresentation = FaceManagerPresentation(this, display) {type->
            if (type == 1) {
                facePresentation?.dismiss()
                // 显示主要界面
                showMainPresentation(display)
            } else {
                facePresentation?.dismiss()
                showFacePresentation(display)
            }
        }
        facePresentation?.show()
    }

    /**
     * 显示主要界面
     */
    private fun showMainPresentation(display: Display) {
        // CASHIER_SIGNOUT goes back to login and CASHIER_FACE opens face cashiering; any other
        // type is passed on as the cashier mode of a new payment dialog.
        mainPresentation = MainPresentation(this, display){ type->
            mainPresentation?.dismiss()
            if (type == Constants.CASHIER_SIGNOUT) {
                MyLog.d(TAG,"退出登录")
                // 显示登录界面
                showLoginPresentation(display)
            } else if (type == Constants.CASHIER_FACE){
                // 显示人脸收银
                showFacePresentation(display)
            }else {
                showPaymentPresentation(display, type)
            }        }

        mainPresentation?.show()
    }

    /**
     * 切换Fragment
     *
     * @param to 目标Fragment
     */
    private fun switchContent(to: Fragment) {
        // With no current fragment the target is added or shown; with a different one, the current
        // is hidden first. Passing the current fragment again commits nothing.
        try {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            if (currentFragment != null && currentFragment !== to) {
                if (!to.isAdded) {
                    // 先隐藏当前Fragment，再添加目标Fragment
                    transaction.hide(currentFragment!!)
                        .add(R.id.fragment_container, to)
                        .commit()
                } else {
                    // 隐藏当前的Fragment，显示目标Fragment
                    transaction.hide(currentFragment!!).show(to).commit()
                }
                //保存当前显示的Fragment
                currentFragment = to
            } else if (currentFragment == null) {
                // The field is updated before the commit, so a failing commit still leaves the
                // target recorded as current.
                currentFragment = to
                if (!to.isAdded) {
                    transaction.add(R.id.fragment_container, to).commit()
                } else {
                    transaction.show(to).commit()
                }
            }

        }catch (e: Exception){
            // Exceptions are logged and reported to the crash service, not rethrown, so a failed
            // switch leaves the previous fragment on screen.
            MyLog.e(TAG, "switchContent: " + e.message)
            e.printStackTrace()
            CrashReport.postCatchedException(e)

        }

    }

    // 添加一个标志位来跟踪 TextToSpeech 是否已初始化
    private var isTTSInitialized = false

    //进行物理按键拦截
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Key-up events go to TwoScreenUtil first; when it returns true the event is consumed,
        // otherwise default handling runs.
        event?.let {
            MyLog.d(TAG,"dispatchKeyEvent" + it.keyCode)
            if (TwoScreenUtil.getInstance().dispatchKeyEvent(it)) {
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * All four dialogs are dismissed because any of them may still be showing on the second
     * display.
     */
    override fun onDestroy() {
        super.onDestroy()
        loginPresentation?.dismiss()
        mainPresentation?.dismiss()
        paymentPresentation?.dismiss()
        facePresentation?.dismiss()
        // cancel(true) interrupts the load thread if the face database is still loading.
        if (future != null) {
            if (!future!!.isDone) {
                future!!.cancel(true)
            }
        }
        // Release the audio resources
        mediaPlayer?.let { 
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
        
        // Clean up TTS
        tts?.apply {
            stop()
            shutdown()
        }
        // Matches the register call in initView.
        EventBus.getDefault().unregister(this)

        appUpdateUtils?.release()

    }

    /**
     * Both the overlay screen and the all-files screen use this request code. When the overlay is
     * granted, the second screen and permission chain continue; when it is not, the overlay
     * settings screen is opened again, and again on every return until it is granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == overlayPermissionRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                       // The second screen is set up here, and then again inside mainInit if
                       // checkPermission gets all the way there; that replaces the one shown here.
                       initSecondScreen()
                       checkPermission()
                } else {
                    // 如果用户没有授权，则继续引导用户授权
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                    startActivityForResult(intent, overlayPermissionRequestCode)
                }
            }
        }
    }


    /**
     * 同步人脸数据
     */
    fun syncFaceData(page: Int) {
        // Each successful page schedules the next one, so a single call walks every page in turn,
        // 100 records per request.
        try {
            vm.deviceSync(page, 100) { response ->
                if (response?.isSuccess == true) {

                    // Runs on every successful response, whether or not rows are added.
                    Constants.setFirstRun(0)
                    response.data?.let { data ->
                        // 计算总页数
                        val total = data.total?.toInt() ?: 0
                        // Example: total 250 and size 100 give 250 % 100 = 50, so 250 / 100 + 1 =
                        // 3 pages; a size of 0 or less counts as one page.
                        val perPage = data.size
                        val totalPage = if (perPage > 0) {
                            if (total % perPage == 0) total / perPage else total / perPage + 1
                        } else 1
                        // With total 0, totalPage is 0, so page 1 adds nothing and no next page is
                        // requested.
                        if (page in 1..totalPage) {
                            MyLog.i("syncData","当前页：${page}, 总页数：${totalPage}")
                            LogUtils.d("当前页：${page}, 总页数：${totalPage}")
                            addFaceUsers(data.rows ?: arrayListOf())
                        }

                        if (page < totalPage){
                            LogUtils.d("多条当前页：${page + 1}, 总页数：${totalPage}")
                            MyLog.i("syncData","---当前页：第${page + 1}页, 总页数：${totalPage}")
                            // Runs in the view model's scope with a 5-second pause, so a 3-page
                            // sync waits at least 10 seconds in all; the chain ends if the view
                            // model is cleared.
                            vm.viewModelScope.launch {
                                delay(5000)
                                syncFaceData(page + 1)
                            }
                        }

                    }
                }
            }
        } catch (e: Exception) {
            // 输出详细的错误信息
            LogUtils.e("同步数据时发生错误：${e.message}", e)
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * 批量注册人脸信息
     */
    private fun addFaceUsers(beanList: List<FaceInfoBean>) {
        // An empty page returns before FaceApi is called.
        if (beanList.isEmpty()) {
            return
        }
        // Every user goes into group "0", and missing text fields become empty strings.
        val faceInfoList = beanList?.map { bean ->
            User().apply {
                groupId = "0"
                userId = bean.memberid ?: ""
                userName = bean.membername ?: ""
                // 任一条缺少特征值则放弃本次批量注册
                val base64 = bean.feature?.toByteArray() ?: return

                // Malformed Base64 makes decode throw IllegalArgumentException, which this method
                // does not catch.
                val feature: ByteArray = Base64.decode(base64, Base64.DEFAULT) ?: return
                setFeature(feature)
                imageName = bean.imgurl ?: ""
                phone = bean.phone ?: ""
            }
        } ?: emptyList()
        // The whole page is registered in one batch call, and its result is only logged.
        val result = FaceApi.getInstance().userBatchAdd(faceInfoList)
        LogUtils.d("注册人脸库结果：" + result)

    }

    /**
     * 更新人脸信息
     */
    private fun addFaceUser(bean: FaceInfoBean) {
            val memberId = bean.memberid ?: ""
            val imgUrl = bean.imgurl ?: ""
            val name = bean.membername ?: ""
            val phone = bean.phone ?: ""
            bean.feature?.let {
                val base64 = it.toByteArray()
                val feature: ByteArray = android.util.Base64.decode(base64, android.util.Base64.DEFAULT) ?: return@let

                    LogUtils.d("人脸信息memberId:${memberId}==name:${name}")
                    try {
                        val users = FaceApi.getInstance().getUserListByUserId(memberId)
                        // 检查查询到的用户列表是否不为空
                        if (users != null && users.isNotEmpty()) {
                            // 已存在则更新，否则注册
                          val result =  FaceApi.getInstance()
                                .updateUserInfo(memberId, name, imgUrl, feature, phone)
                            LogUtils.d("更新人脸库结果：" + result)
                        } else {
                            val result =  FaceApi.getInstance()
                                .registerUserIntoDBmanager(null, memberId, name, imgUrl, null, feature, phone)
                            LogUtils.d("注册人脸库结果：" + result)
                        }

                        FaceSDKManager.getInstance().initPush(this)

                    } catch (e: Exception) {
                        LogUtils.e("处理人脸数据时发生错误：${e.message}", e)
                        CrashReport.postCatchedException(e)
                        MyLog.i(TAG, e.printStackTrace().toString())
                    }


            }
        }

    /**
     * At most one clip plays at a time; playAudioResource releases any earlier player before
     * creating a new one.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Play audio from a raw resource file
     * @param resourceId The resource ID of the audio file in res/raw
     */
    private fun playAudioResource(resourceId: Int) {
        // Because the earlier player is stopped first, a new payment result cuts off a sound that
        // is still playing.
        try {
            // Release any existing media player
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            
            // Create a new media player
            mediaPlayer = MediaPlayer.create(this, resourceId)?.apply {
                // Set completion listener to release resources when done
                setOnCompletionListener { mp ->
                    mp.release()
                    // Clearing the field on completion keeps onDestroy and the next call from
                    // touching a released player.
                    mediaPlayer = null
                }
            }
            
            // Start playback if media player was created successfully
            mediaPlayer?.start()
            
        } catch (e: Exception) {
            // Log any errors that occur during audio playback
            LogUtils.e("AudioPlayer", "播放音频失败: ${e.message}")
        }
    }

    /**
     * Created in initTTS, used by speak, and shut down in onDestroy.
     */
    private var tts: TextToSpeech? = null

    private fun initTTS() {
        // isTTSInitialized becomes true only when the engine reports SUCCESS and setLanguage
        // returns neither missing data nor not supported.
        tts = TextToSpeech(this) { status: Int ->
            if (status == TextToSpeech.SUCCESS) {
                when (tts?.setLanguage(Locale.CHINESE)) {
                    TextToSpeech.LANG_MISSING_DATA -> MyLog.i("TTS", "Language data is missing")
                    TextToSpeech.LANG_NOT_SUPPORTED -> MyLog.i("TTS", "Language is not supported")
                    else -> isTTSInitialized = true
                }
            }
        }
    }

    /**
     * Speak the given text using Text-to-Speech
     * @param text The text to be spoken
     */
    private fun speak(text: String) {
        // The loading view is hidden even when speech is not ready; QUEUE_FLUSH drops any
        // announcement still being spoken.
        hideLoading()
        if (isTTSInitialized) {
            tts?.takeIf { it != null }?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null)
        }

    }

    /**
     * 检查人脸数据是否需要更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        // Only "sync_face" events act, starting a full sync from page 1 on the main thread.
        if (event.type == "sync_face") {
            syncFaceData(firstPage)
        }
    }

}
