package com.example.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.TextView
import com.instabug.library.Instabug

/** An app that embeds the SDK: it builds it once, from its Application, with its app token. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Instabug.Builder(this, "example-app-token").build()
    }
}

/** The app's one screen. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Example app" })
    }
}
