/*
 * Outside TV and picture-in-picture, fullscreen follows landscape orientation; otherwise
 * unchanged.
 */
package pl.calmeto.app

internal suspend fun updateFullscreen(
    tv: Boolean,
    pip: Boolean,
    model: TvModel,
    portrait: Boolean
) {
    if (!tv && !pip) model.playerFullscreen = !portrait
}
