package app.widget3

/**
 * Common base of the repositories in this package.
 */
open class DaoBase
