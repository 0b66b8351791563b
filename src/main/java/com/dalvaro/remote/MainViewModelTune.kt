package com.dalvaro.remote

/** Selecting a motor on the Tune screen goes straight to the setup model. */
private fun tune(setupModel: SetupModel): (Int) -> Unit = setupModel::selectMotor
