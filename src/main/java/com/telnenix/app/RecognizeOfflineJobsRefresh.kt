package com.telnenix.app

/**
 * Обновляет список jobs в UI после смены стадии распознавания.
 */
class RecognizeOfflineJobsRefresh(
    private val vm: Vm,
) {
    fun run() {
        // The list is read again from the store, so it shows the latest putJob.
        vm.jobs = vm.store.jobs()
    }
}
