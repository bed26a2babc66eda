package ru.gallara.app
