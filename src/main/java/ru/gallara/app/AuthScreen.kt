package ru.gallara.app

enum class AuthScreen { Main, TestingSystem }
