package com.dalvaro.remote.model

import androidx.annotation.StringRes
import com.dalvaro.remote.R

/** The groups of the Setup screen, in the order they show. */
enum class SetupGroup(@StringRes val title: Int) {
    IDENTITY(R.string.setup_group_identity),
    DRIVE(R.string.setup_group_drive),
    IMU(R.string.setup_group_imu),
    CALIBRATION(R.string.setup_group_calibration),
    TUNING(R.string.setup_group_tuning),
}
