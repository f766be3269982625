/*
 * Draws an animated background of a vertical gradient, drifting glowing orbs and rising particles.
 * onSizeChanged seeds the orbs and particles for the current size from a fixed-seed generator,
 * builds the gradient and sets ready; onDraw draws nothing until then. Each onDraw call moves
 * every orb and particle one step, wraps them at the edges, advances the time counter and asks for
 * the next frame. Motion is measured in pixels per frame, so its speed follows the frame rate
 * rather than elapsed time.
 */
package com.mivero.retrox2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

class AnimatedBgView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Frame counter, raised by one per onDraw; it sets the sine phase for the orb pulse and the
     * particle sway.
     */
    private var time = 0f
    /**
     * Set only after onSizeChanged sees a positive size, so onDraw never runs before the lists and
     * the gradient exist.
     */
    private var ready = false

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val orbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Position and velocity are in pixels and pixels per frame; r is the base radius before the
     * glow pulse.
     */
    private data class Orb(var x: Float, var y: Float, var r: Float, var vx: Float, var vy: Float, var color: Int)
    private data class Particle(var x: Float, var y: Float, var size: Float, var speed: Float, var alpha: Int)

    private val orbs = mutableListOf<Orb>()
    private val particles = mutableListOf<Particle>()

    /**
     * Orb colors are given out in turn by index, so with five orbs the fifth reuses the first
     * color.
     */
    private val colors = intArrayOf(
        0x55F5C542.toInt(),
        0x4422D3EE.toInt(),
        0x44A78BFA.toInt(),
        0x3334D399.toInt()
    )

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero-size layout keeps the earlier lists, shader and ready flag as they were.
        if (w <= 0 || h <= 0) return
        ready = true
        orbs.clear()
        particles.clear()

        // Fixed seed, so the same view size always gives the same starting layout.
        val rnd = Random(7)
        repeat(5) {
            orbs.add(
                Orb(
                    x = rnd.nextFloat() * w,
                    y = rnd.nextFloat() * h,
                    r = w * (0.16f + rnd.nextFloat() * 0.25f),
                    vx = (rnd.nextFloat() - 0.5f) * 0.55f,
                    vy = (rnd.nextFloat() - 0.5f) * 0.45f,
                    color = colors[it % colors.size]
                )
            )
        }

        // Particle sizes are 1.2 to 4.0 px, speeds 0.25 to 1.35 px per frame, and alpha 35 to 164,
        // since nextInt(130) gives 0 to 129.
        repeat(45) {
            particles.add(
                Particle(
                    x = rnd.nextFloat() * w,
                    y = rnd.nextFloat() * h,
                    size = 1.2f + rnd.nextFloat() * 2.8f,
                    speed = 0.25f + rnd.nextFloat() * 1.1f,
                    alpha = 35 + rnd.nextInt(130)
                )
            )
        }

        // The gradient spans the view height, so it has to be rebuilt whenever the size changes.
        bgPaint.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(), intArrayOf(0xFF05070F.toInt(), 0xFF0A1220.toInt(), 0xFF0C1528.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!ready) return
        val w = width.toFloat()
        val h = height.toFloat()

        canvas.drawRect(0f, 0f, w, h, bgPaint)

        for (o in orbs) {
            o.x += o.vx
            o.y += o.vy
            // An orb wraps only after it is a full radius past an edge, so it leaves and re-enters
            // off-screen.
            if (o.x < -o.r) o.x = w + o.r
            if (o.x > w + o.r) o.x = -o.r
            if (o.y < -o.r) o.y = h + o.r
            if (o.y > h + o.r) o.y = -o.r

            // Radius pulses within 7% either way, so r = 200 ranges from 186 to 214; the x term
            // shifts the phase for each orb.
            val glow = (1f + 0.07f * sin(time * 0.035f + o.x * 0.008f))
            val rr = o.r * glow
            // A new shader is built for each orb on every frame because its center and radius
            // change.
            orbPaint.shader = RadialGradient(
                o.x, o.y, rr, intArrayOf(o.color, 0x00000000), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
            )
            canvas.drawCircle(o.x, o.y, rr, orbPaint)
        }

        for (p in particles) {
            p.y -= p.speed
            // Sideways sway is at most 0.35 px per frame, phased by height and time.
            p.x += sin((p.y + time) * 0.02).toFloat() * 0.35f
            // After a particle rises 8 px above the top, it respawns below the bottom at a random
            // x from the unseeded generator.
            if (p.y < -8f) {
                p.y = h + 8f
                p.x = Random.nextFloat() * w
            }
            particlePaint.color = Color.argb(p.alpha, 245, 210, 120)
            canvas.drawCircle(p.x, p.y, p.size, particlePaint)
        }

        time += 1f
        // Schedules the next frame, which keeps the animation looping.
        postInvalidateOnAnimation()
    }
}
