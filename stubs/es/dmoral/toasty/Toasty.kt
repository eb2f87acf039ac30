// Stand-in for the Toasty library, which no registry reached here serves: a plain Toast of the text.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {
    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
            Toast.makeText(context, message, duration)
}
