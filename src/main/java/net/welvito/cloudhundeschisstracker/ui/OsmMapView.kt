/*
 * Shows an osmdroid map inside Compose, with a blue dot for the GPS fix and, when a callback is
 * given, a red crosshair fixed at the view's centre. One MapView and one GPS Marker are remembered
 * across recompositions. Separate effects handle wiring the overlay and scroll listener, centring
 * once on the first valid position, moving the marker, and forwarding lifecycle events. Panning
 * reports the new map centre through onLocationChanged, so the crosshair marks the point being
 * reported. On Android S and later, the map layer is colour-tinted through a RenderEffect.
 */
package net.welvito.cloudhundeschisstracker.ui

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@Composable
fun OsmMapView(
    latitude: Double?,
    longitude: Double?,
    gpsLatitude: Double? = null,
    gpsLongitude: Double? = null,
    modifier: Modifier = Modifier,
    onLocationChanged: ((latitude: Double?, longitude: Double?) -> Unit)? = null
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered flag that lets the first non-null latitude/longitude pair centre the map; later
    // pairs leave the view where the user panned it.
    val centeredOnce = remember { mutableStateOf(false) }

    // The same MapView instance is handed to AndroidView's factory, so it keeps its centre, zoom
    // and overlays across recompositions; it starts at zoom 17.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(17.0)
        }
    }

    // A 36×36 bitmap: a white circle of radius 18, then a blue circle of radius 13 on top of it,
    // which leaves a 5 px white ring around the dot.
    val blueDotIcon = remember {
        val size = 36
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = android.graphics.Color.WHITE
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = android.graphics.Color.parseColor("#2196F3")
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 5f, paint)
        BitmapDrawable(context.resources, bitmap)
    }

    // A centre anchor puts the middle of the dot, not its bottom edge, on the GPS coordinate.
    val gpsMarker = remember {
        Marker(mapView).apply {
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setIcon(blueDotIcon)
            isDraggable = false
            setFlat(true)
        }
    }

    // Set up map listeners and overlays once
    LaunchedEffect(Unit) {
        // Clearing first leaves gpsMarker as the only overlay the map holds after this effect.
        mapView.overlays.clear()
        mapView.overlays.add(gpsMarker)
        // Without a callback, no listener is attached and the map only displays positions.
        if (onLocationChanged != null) {
            mapView.addMapListener(object : org.osmdroid.events.MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    // Every scroll reads the current map centre and reports it; zoom events return
                    // false and report nothing.
                    val center = mapView.mapCenter
                    onLocationChanged(center.latitude, center.longitude)
                    return true
                }
                override fun onZoom(event: ZoomEvent?): Boolean {
                    return false
                }
            })
        }
    }

    // Center the map once on the first valid position
    LaunchedEffect(latitude, longitude) {
        // If either coordinate is null, the effect neither centres nor redraws.
        if (latitude != null && longitude != null) {
            if (!centeredOnce.value) {
                mapView.controller.setCenter(GeoPoint(latitude, longitude))
                centeredOnce.value = true
            }
            // This redraw runs for every valid pair, even after the first centring has been done.
            mapView.invalidate()
        }
    }

    // GPS marker is independent of center — moves whenever GPS updates
    LaunchedEffect(gpsLatitude, gpsLongitude) {
        if (gpsLatitude != null && gpsLongitude != null) {
            // When GPS gives a null coordinate, the marker stays at its last known position.
            gpsMarker.position = GeoPoint(gpsLatitude, gpsLongitude)
            mapView.invalidate()
        }
    }

    // Lifecycle management
    DisposableEffect(lifecycleOwner) {
        // osmdroid needs onResume/onPause calls from the host lifecycle; all other events are
        // ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Runs when the composable leaves composition or the lifecycle owner changes, after
            // the observer has been removed.
            mapView.onDetach()
        }
    }

    Box(modifier = modifier) {
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize().graphicsLayer {
                // Tint the map tiles where render effects are supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Each row of the 4×5 matrix gives R, G, B or A as a weighted sum of the input
                    // channels plus the fifth-column offset. For example, black (0,0,0) becomes
                    // (10,10,20), while white (255,255,255) sums to 265 in the red channel and is
                    // clamped to 255. Alpha passes through unchanged.
                    renderEffect = RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(ColorMatrix(floatArrayOf(
                        0.85f, 0.1f, 0.05f, 0f, 10f,
                        0.05f, 0.95f, 0.05f, 0f, 10f,
                        0.05f, 0.15f, 0.80f, 0f, 20f,
                        0f, 0f, 0f, 1f, 0f
                    )))).asComposeRenderEffect()
                }
            },
            update = {}
        )

        // Center crosshair: only shown when onLocationChanged is provided
        if (onLocationChanged != null) {
            // A full-size Box centres the 56 dp canvas, so its middle sits over the map centre
            // that onScroll reports.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Canvas(modifier = Modifier.size(56.dp)) {
                    val w = size.width
                    val h = size.height
                    val cx = w / 2f
                    val cy = h / 2f
                    // These lengths are pixels inside the DrawScope. Each arm runs from 8 px to 22
                    // px out from the centre.
                    val gap = 8f
                    val arm = 14f
                    val r = 7f
                    val thickness = 5f

                    val red = Color(0xFFD32F2F)
                    val redDark = Color(0xFFB71C1C)

                    // White outline for contrast
                    drawLine(Color.White, Offset(cx, cy - gap - arm - 2), Offset(cx, cy - gap + 2), thickness + 4f, StrokeCap.Round)
                    // Each white line extends 2 px past both ends of its red arm and is 4 px
                    // thicker, so it leaves a 2 px border around the arm.
                    drawLine(Color.White, Offset(cx, cy + gap - 2), Offset(cx, cy + gap + arm + 2), thickness + 4f, StrokeCap.Round)
                    drawLine(Color.White, Offset(cx - gap - arm - 2, cy), Offset(cx - gap + 2, cy), thickness + 4f, StrokeCap.Round)
                    drawLine(Color.White, Offset(cx + gap - 2, cy), Offset(cx + gap + arm + 2, cy), thickness + 4f, StrokeCap.Round)

                    // Crosshair arms
                    drawLine(redDark, Offset(cx, cy - gap - arm), Offset(cx, cy - gap), thickness, StrokeCap.Round)
                    drawLine(redDark, Offset(cx, cy + gap), Offset(cx, cy + gap + arm), thickness, StrokeCap.Round)
                    drawLine(redDark, Offset(cx - gap - arm, cy), Offset(cx - gap, cy), thickness, StrokeCap.Round)
                    drawLine(redDark, Offset(cx + gap, cy), Offset(cx + gap + arm, cy), thickness, StrokeCap.Round)

                    // Center dot: white ring
                    drawCircle(Color.White, r + 3f, Offset(cx, cy))
                    // Center dot: red fill
                    drawCircle(red, r, Offset(cx, cy))
                }
            }
        }
    }
}
