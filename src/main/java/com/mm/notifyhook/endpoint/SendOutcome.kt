package com.mm.notifyhook.endpoint

/** ผลการส่งหนึ่ง notification */
sealed interface SendOutcome {
    /** backend รับแล้วบันทึก */
    data object Stored : SendOutcome

    /** ซ้ำ */
    data object Duplicate : SendOutcome

    /** ส่งถี่เกิน; [retryAfterSec] = จำนวนวินาทีที่ควรรอ */
    data class RateLimited(val retryAfterSec: Int) : SendOutcome

    /** สิทธิ์ของ device ถูกเพิกถอน */
    data object Revoked : SendOutcome

    /** ข้อผิดพลาดถาวร */
    data class Permanent(val reason: String) : SendOutcome

    /** เวลาของ client ไม่ตรงกับ server; [serverTime] = เวลาฝั่ง server ถ้ามี */
    data class StaleClock(val serverTime: Long?) : SendOutcome

    /** backend ใช้งานไม่ได้ */
    data class Unavailable(val reason: String) : SendOutcome

    /** ปัญหาชั่วคราว; [isNetwork] = ต่อ backend ไม่ได้ */
    data class Transient(val reason: String, val isNetwork: Boolean = false) : SendOutcome
}
