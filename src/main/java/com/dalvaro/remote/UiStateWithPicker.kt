package com.dalvaro.remote

/**
 * The board picker: what is selected, whether a search is running, and
 * what has been seen so far.
 */
private fun UiState.uiStateWithPicker(picker: MainViewModel.Picker): UiState = copy(
    pickerSelected = picker.selected,
    pickerFinding = picker.finding,
    pickerSeen = picker.seen,
)
