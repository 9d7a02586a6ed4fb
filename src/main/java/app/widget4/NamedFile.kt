/*
 * Pairs a filename string with a separate title string.
 */
package app.widget4

class NamedFile(val filename:String,val title:String)
