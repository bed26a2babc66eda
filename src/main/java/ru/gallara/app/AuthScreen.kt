package ru.gallara.app

// ==================== МОДЕЛИ ====================





enum class AuthScreen { Main, TestingSystem }
