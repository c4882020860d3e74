// Stand-in for org.vosk.android.StorageService from vosk-android, which no registry serves: copies a
// speech model folder out of the app's assets and opens it as an org.vosk.Model on a background
// thread. Where the assets hold no model, the error callback gets the IOException.
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

object StorageService {
    fun interface Callback<R> {
        fun onComplete(result: R)
    }

    fun unpack(
        context: Context, sourcePath: String, targetPath: String,
        completeCallback: Callback<Model>, errorCallback: Callback<IOException>,
    ) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val target = File(context.getExternalFilesDir(null) ?: context.filesDir, targetPath)
                copyAssets(context.assets, sourcePath, target)
                val model = Model(File(target, sourcePath).absolutePath)
                main.post { completeCallback.onComplete(model) }
            } catch (e: IOException) {
                main.post { errorCallback.onComplete(e) }
            }
        }.start()
    }

    private fun copyAssets(assets: AssetManager, path: String, target: File) {
        val children = assets.list(path).orEmpty()
        if (children.isNotEmpty()) return children.forEach { copyAssets(assets, "$path/$it", target) }
        val out = File(target, path).also { it.parentFile?.mkdirs() }
        assets.open(path).use { input -> out.outputStream().use { input.copyTo(it) } }
    }
}
