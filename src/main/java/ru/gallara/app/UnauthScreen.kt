package ru.gallara.app

/**
 * Screens for login and the registration steps, one value per screen.
 */
internal enum class UnauthScreen {
    Login,
    RegisterFio,
    RegisterMatch,
    RegisterNotFound,
    RegisterPersonnel,
    RegisterPhone,
    /** Ввод email для подтверждения */
    RegisterEmail,
    /** Экран успеха */
    RegisterSuccess,
}
