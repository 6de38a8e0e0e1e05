/*
 * Draws an editable piano-roll grid for the player screen and turns taps into notes stored in the
 * activity's sample pattern. The view inserts itself, inside a horizontal scroll view, into the
 * activity's main layout. onDraw paints rows for pitches and columns for subdivision slots, then
 * beat labels, the playback indicator and every stored note, shifting positions for swing. Input
 * is a two-tap gesture: the first ACTION_DOWN either opens the editor on an existing note or
 * starts a one-slot selection box, and the next ACTION_DOWN fixes the end and writes a PlayInfor
 * under a BarChaser key. A self-reposting runnable redraws every 100 ms while attached, which is
 * how indicator moves from indicatorRoll become visible.
 */
package com.alnetec.loopmaker.activity.sequence.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.alnetec.loopmaker.Gateway
import com.alnetec.loopmaker.R
import com.alnetec.sequencer.chaser.BarChaser
import com.alnetec.sequencer.infor.Degree
import com.alnetec.sequencer.infor.PlayInfor
import com.alnetec.sequencer.infor.Tech
import com.alnetec.sequencer.midi.Timing
import com.alnetec.sequencer.rhythm.Subdivision

class NoteInput(context: Context) : View(context) {
    /**
     * Every layout and pattern value below is read from this cast; a context that is not a
     * PlayerSequence throws ClassCastException here.
     */
    private val activity: PlayerSequence = context as PlayerSequence

    private val inputIndex = 1 // メニュー画面上での配置位置
    private var inputLayout: HorizontalScrollView // 入力画面のレイアウト

    private var stroke = 3
    private var midStrk = stroke * 2
    private var wideStrk = stroke * 3
    private var backGround = Color.rgb(119, 136, 153)
    private var line = Color.rgb(255, 255, 255)
    private var text = Color.rgb(255, 255, 255)
    private var noteFill = Color.rgb(255, 0, 0)
    private var noteStrk = Color.rgb(90, 90, 90)
    private var inFill = Color.rgb(230, 230, 0)
    private var inStrk = Color.rgb(49, 100, 58)
    private var minorFill = Color.parseColor("#00BCD4")

    private val updateViewRunnable = UpdateViewRunnable()

    /**
     * Runs before the properties declared further down are initialised, so it may only use
     * inputLayout and activity; the view is wrapped in the scroll view so a table wider than the
     * screen can scroll sideways.
     */
    init {
        //音段指定インターフェース
        inputLayout = HorizontalScrollView(context)
        inputLayout.isHorizontalScrollBarEnabled = false
        val menuLayout = activity.findViewById<LinearLayout>(R.id.mainLayout)
        menuLayout.addView(inputLayout, inputIndex)
        inputLayout.addView(this)
    }

    /**
     * Integer arithmetic: the height left after removing a seventh is split into nine rows, e.g.
     * HEIGHT 1400 gives (1400 - 200) / 9 = 133 px per row.
     */
    private val unitHeight = (Gateway.HEIGHT - Gateway.HEIGHT / 7) / 9// 1段の高さ

    /**
     * One row per child of the activity's note layout; the last row holds the beat labels rather
     * than a pitch.
     */
    private var noteNum = activity.noteLayout.childCount // 音域に対応した音名の数
    private var slotNum = activity.beatNum * activity.sampleBar * activity.subdivision // 細目グリッドの数
    /**
     * Because widthUnit is scaled by 4 / subdivision, subdivision × widthUnit always spans four
     * units of WIDTH / 18, so one beat keeps the same width whatever the subdivision.
     */
    private var widthAdj = 4.0f / activity.subdivision // 縦号間のスペースを4分音符の横幅に揃える
    private var widthUnit = Gateway.WIDTH / 18 * widthAdj // 細目グリッドの間隔
    private var margin = unitHeight * 0.25f // 各音記号の縦幅調整

    /**
     * Total width is bars × beats × one beat width, matching the beat width that widthUnit
     * produces.
     */
    private var tableWidth = (activity.sampleBar * activity.beatNum * (Gateway.WIDTH / 18) * 4).toFloat() // テーブル横幅
    private var tableHeight = (noteNum * unitHeight).toFloat() // テーブル縦幅
    /**
     * Ticks covered by one grid slot; the tap-to-note code multiplies slot counts by this.
     */
    private var minTick = Timing.RESOLUTION / activity.subdivision // 細目グリッド1つ分のtick数
    /**
     * Converts a tick offset to pixels across the whole table; it is recomputed from current
     * activity values at the start of each onDraw while tableWidth stays fixed.
     */
    private var pxPerTick = tableWidth / (activity.sampleBar * activity.beatNum * Timing.RESOLUTION) // ticksあたりの幅
    /**
     * Top edge of the bottom row; touches at or below it are ignored and the beat labels are drawn
     * inside it.
     */
    private var lastY = ((noteNum - 1) * unitHeight).toFloat()
    private var vStartX = 0.0f // 描画矩形左X座標
    private var vEndX = 0.0f // 矩形の右端
    private var qStartX = 0.0f // 細目グリッドに依拠した始点
    private var qEndX = 0.0f // 細目グリッドに依拠した終点
    private var qStartY = 0.0f // 細目グリッドに依拠した始点
    private var qEndY = 0.0f // 細目グリッドに依拠した終点

    /**
     * True between the first tap and the second tap of a selection gesture.
     */
    var drawFlag = false
    /**
     * Set on the first tap: true when that tap landed on an existing note, which switches the
     * gesture to editing instead of creating.
     */
    var containFlag = false
    /**
     * Absolute tick position of the playback indicator, written only from the delayed callback in
     * indicatorRoll.
     */
    private var indiTick = 0L // インジケータの位置

    private val pLine: Paint = Paint()// 線用定義
    private val lineMinor = Paint() //マイナーテクニック用定義
    private val lineMajor = Paint() //メジャーテクニック用定義
    private val pDraw: Paint = Paint() // 音符のインターフェース用定義
    private val pDrawStrk: Paint = Paint() // 音符の外枠用定義
    private val pTech: Paint = Paint() // 音符のテクニック用定義
    private val pIn: Paint = Paint() // インターフェース用定義
    private val pInStrk: Paint = Paint() // インターフェースの枠用定義
    private val pBeatText: Paint = Paint() //テキスト用定義
    private val pIndiOuter: Paint = Paint() // インジケータ1用定義
    private val pIndiInner: Paint = Paint() // インジケータ2用定義

    /** 線の種類、色、濃淡等  */
    init {
        pLine.isAntiAlias = true
        pLine.strokeWidth = stroke.toFloat() //線の太さ
        pLine.color = line //線の色

        lineMinor.isAntiAlias = true
        lineMinor.strokeWidth = wideStrk.toFloat() //線の太さ
        lineMinor.color = Color.WHITE //線の色

        lineMajor.isAntiAlias = true
        lineMajor.strokeWidth = wideStrk.toFloat() //線の太さ
        lineMajor.color = Color.BLACK //線の色

        pDraw.isAntiAlias = true
        pDraw.style = Paint.Style.FILL //長方形内部を塗る
        pDraw.color = noteFill //内部の色

        pDrawStrk.isAntiAlias = true
        pDrawStrk.style = Paint.Style.STROKE //長方形( rectangle )の外枠のみを描く
        pDrawStrk.strokeWidth = midStrk.toFloat() //線の太さ
        pDrawStrk.color = noteStrk //枠の色

        pTech.isAntiAlias = true
        pTech.strokeWidth = wideStrk.toFloat() //線の太さ
        pTech.color = inFill //線の色

        pIn.isAntiAlias = true
        pIn.color = inFill//四角内の色

        pInStrk.isAntiAlias = true
        pInStrk.style = Paint.Style.STROKE //長方形( rectangle )の外枠のみを描く
        pInStrk.strokeWidth = midStrk.toFloat() //線の太さ
        pInStrk.color = inStrk //枠の色

        pBeatText.isAntiAlias = true
        pBeatText.textSize = (unitHeight.toDouble() / 1.7).toFloat()
        pBeatText.textAlign = Paint.Align.CENTER
        pBeatText.typeface = Typeface.DEFAULT_BOLD
        pBeatText.color = text //テキストの色
        // インジケータ用線
        pIndiOuter.isAntiAlias = true
        pIndiOuter.strokeWidth = (wideStrk * 2).toFloat() //線の太さ
        pIndiOuter.color = Color.WHITE //（外）線の色

        pIndiInner.isAntiAlias = true
        pIndiInner.strokeWidth = wideStrk.toFloat() //線の太さ
        pIndiInner.color = activity.indiColor //（内）線の色
    }

    /** インターフェースの大きさ  */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs and always requests the full table size, so the
        // enclosing HorizontalScrollView can scroll across it.
        setMeasuredDimension(tableWidth.toInt(), tableHeight.toInt())
    }

    /** メイン描画  */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(backGround) //背景の色
        var bar: Int // 小節
        var beat: Int // 拍
        var tick: Int // 拍の中のtick
        var velocity: Int // ベロシティ
        var duration: Int // 音の長さ
        var start: Int // 音の始点遅れ
        var end: Int // 音の終点遅れ
        var tech: Int // テクニック
        var octave: Int // オクターブ
        var left: Float // 音の矩形表示の始点
        var right: Float // 音の矩形表示の終点
        var top: Float // 音の矩形表示の上端
        var bottom: Float // 音の矩形表示の底端

        // Recomputed here so note and indicator positions follow the activity's current bar and
        // beat counts.
        pxPerTick = tableWidth / (activity.sampleBar * activity.beatNum * Timing.RESOLUTION)
        //最上段横線
        pLine.strokeWidth = wideStrk.toFloat() //線の太さ
        canvas.drawLine(0f, 0f, tableWidth, 0f, pLine)
        //横線の描画
        for (i in 0 until noteNum) {
            pLine.strokeWidth = stroke.toFloat() //線の太さ
            // The boundary at y = (noteNum - 1) × unitHeight, i.e. lastY, is drawn thicker to
            // separate the pitch rows from the label row.
            if (i == noteNum - 2) {
                pLine.strokeWidth = wideStrk.toFloat() //線の太さ
            }
            canvas.drawLine(0f, (unitHeight * (i + 1)).toFloat(), tableWidth, (unitHeight * (i + 1)).toFloat(), pLine)
        }
        //縦線（細目グリッド）の描画
        var separated: Float
        for (i in 0 until slotNum) {
            pLine.strokeWidth = stroke.toFloat() //線の太さ
            separated = (i * widthUnit).toLong().toFloat() //通常の間隔
            // Beat starts get a wide line; bar starts (every beatNum × subdivision slots) also
            // take the indicator color, which is reset to white after each line.
            if (i % activity.subdivision == 0) {
                pLine.strokeWidth = wideStrk.toFloat() //線の太さを太めに
                //小節頭の線の色
                if (i % (activity.beatNum * activity.subdivision) == 0)
                    pLine.color = activity.indiColor
            } else if (activity.swing > 0 && (activity.subdivision == Subdivision.eight || activity.subdivision == Subdivision.sixteen) && (i % activity.subdivision == 1 || i % activity.subdivision == 3)) {//スイング
                // Shift equals half a slot's ticks scaled by the swing percentage, in integer
                // math: with minTick 240 and swing 50, 240 / 2 × 50 / 100 = 60 ticks, times
                // pxPerTick.
                separated = ((minTick / 2 * activity.swing / 100 * pxPerTick).toLong() + (i * widthUnit).toLong()).toFloat() //スイング線を移動させる
            }
            canvas.drawLine(separated, 0f, separated, tableHeight, pLine)
            // Opaque white restores the line paint after a bar-start line was drawn in the
            // indicator color.
            pLine.color = Color.WHITE
        }
        //縦線（太い縦線）の描画
        pLine.strokeWidth = wideStrk.toFloat() //線の太さ
        // Closing line at the right edge, since the slot loop draws only left edges.
        canvas.drawLine(slotNum * widthUnit, 0f, slotNum * widthUnit, tableHeight, pLine)

        //拍子記号の描画
        for (i in 0 until slotNum) {
            // getSign runs before drawText reads pBeatText, so the color it sets for bar numbers
            // applies to this label.
            canvas.drawText(getSign(i), i * widthUnit + widthUnit / 2, (lastY + unitHeight * 0.8).toFloat(), pBeatText)
        }
        //インジケータの描画
        if (activity.isRunning && activity.indicatorFlag) {
            // The wide white line is drawn first and the narrower indicator-colored line over it,
            // giving a white outline around the cursor.
            separated = (pxPerTick * indiTick).toLong().toFloat() // インジケータの位置
            canvas.drawLine(separated, 0f, separated, tableHeight, pIndiOuter) // 外枠色
            canvas.drawLine(separated, 0f, separated, tableHeight, pIndiInner) // メイン色を後で描画
        }

        for ((key, value) in activity.samplePattern) { //キーごと（小節ごと）のループ
            bar = key.bar
            beat = key.beat
            tick = key.tick
            // Keys with a bar number of 0 or below are not drawn, since the x formula assumes bars
            // start at 1.
            if (bar <= 0) continue
            for (i in 0 until value.size()) { //キーごと（小節ごと）の音内容のループ
                val freq = value.keyAt(i) // 周波数
                velocity = value.get(freq).velocity // ベロシティ
                duration = value.get(freq).duration // 音の長さ
                start = value.get(freq).start // 音の始点遅れ
                end = value.get(freq).end // 音の終点遅れ
                tech = value.get(freq).tech // テクニック
                octave = value.get(freq).octave // オクターブ
                //四角の描画
                left = ((bar - 1) * activity.beatNum * activity.subdivision + (beat - 1) * activity.subdivision) * widthUnit + (tick + start) * pxPerTick
                right = left + (duration + end) * pxPerTick
                if (activity.swing > 0) { //スイング指定がある場合
                    // Same swing amount as the shifted grid lines, so swung notes line up with
                    // them.
                    val swingTick = minTick / 2 * activity.swing / 100
                    // Nominal end tick within the beat, pulled back slightly (×0.98 minus 2) so a
                    // note ending exactly on a slot boundary is counted in the slot before it.
                    val tailTick = ((duration * 0.98f - 2).toInt() + tick) % Timing.RESOLUTION //音の始点遅れ・終点遅れを除いた音長の終点
                    when (activity.subdivision) {
                        Subdivision.eight -> {//8分音符
                            // Notes ending in the off-beat tick range are stretched by the swing
                            // shift; notes starting in the matching range are moved right by it.
                            if (tailTick >= 120 && tailTick < 240) {//音長の終点が裏拍の場合終点をswingTickずらす
                                right += pxPerTick * swingTick
                            }
                            if (tick >= 240 && tick < 360) {//開始位置をswingTickずらす
                                left += pxPerTick * swingTick
                            }
                        }
                        Subdivision.sixteen -> {//16分音符
                            // For sixteenths two separate ranges per beat count as off-beats, for
                            // both the end and the start test.
                            if (tailTick >= 60 && tailTick < 120 || tailTick >= 300 && tailTick < 360) {//音長の終点が裏拍の場合終点をswingTickずらす
                                right += pxPerTick * swingTick
                            }
                            if (tick >= 120 && tick < 180 || tick >= 360 && tick < 420) {//開始位置をswingTickずらす
                                left += pxPerTick * swingTick
                            }
                        }
                    }
                }

                //1段もの長方形の描画
                val lineInfo = findLineNumber(octave, freq)
                // findLineNumber returns [row, aboveRange, belowRange]; a row of -1 places the
                // rectangle above the visible table.
                val order = lineInfo[0] as Int
                val upper = lineInfo[1] as Boolean
                val lower = lineInfo[2] as Boolean
                top = order * unitHeight + margin
                bottom = (order + 1) * unitHeight - margin
                // Higher velocity gives a smaller value, so louder notes get a more saturated
                // green (functional) or red fill.
                val light = calColor(velocity)
                noteFill = if (checkFunctional(freq, tech)) Color.rgb(light, 235, light)
                           else Color.rgb(235, light, light)
                pDraw.color = noteFill//内部の色
                canvas.drawRect(left, top, right, bottom, pDraw)
                pDrawStrk.strokeWidth = midStrk.toFloat() //線の太さ
                noteStrk = Color.rgb(90, 90, 90)
                pDrawStrk.color = noteStrk //枠の色
                // Only the note the first tap selected, compared by key identity and frequency,
                // gets the thick cyan outline, and only while that gesture is still in progress.
                if (drawFlag && containFlag && !activity.seleNote.contentEquals(activity.dummyNote) &&
                        key === activity.seleNote[0] &&
                        activity.seleNote[1] is Int &&
                        freq == (activity.seleNote[1] as Int?)) {
                    pDrawStrk.strokeWidth = wideStrk.toFloat() //線の太さ
                    pDrawStrk.color = minorFill //枠の色
                }
                canvas.drawRect(left, top, right, bottom, pDrawStrk) //canvasに長方形を描く
                //音程マークの描画
                val leftX = left + margin
                val rightX = right - margin
                val middleY = top + (bottom - top) / 2
                // Kotlin's remainder keeps the dividend's sign, so only negative frequencies reach
                // these cases; five remainders draw a white center line, five a black one.
                when (freq % 100) {
                    -1, -3, -6, -8, -10 -> canvas.drawLine(leftX, middleY, rightX, middleY, lineMinor)
                    -2, -4, -7, -9, -11 -> canvas.drawLine(leftX, middleY, rightX, middleY, lineMajor)
                }
                // Hammer-style techniques reuse the same center line; the W variants leave a gap
                // of one margin around the middle.
                when (tech) {
                    Tech.H_BELOW -> canvas.drawLine(leftX, middleY, rightX, middleY, lineMinor)
                    Tech.H_ABOVE -> canvas.drawLine(leftX, middleY, rightX, middleY, lineMajor)
                    Tech.W_BELOW -> {//中央で区切った線
                        val middleX = left + (right - left) / 2
                        canvas.drawLine(leftX, middleY, middleX - margin / 2, middleY, lineMinor)
                        canvas.drawLine(middleX + margin / 2, middleY, rightX, middleY, lineMinor)
                    }
                    Tech.W_ABOVE -> {//中央で区切った線
                        val middleX = left + (right - left) / 2
                        canvas.drawLine(leftX, middleY, middleX - margin / 2, middleY, lineMajor)
                        canvas.drawLine(middleX + margin / 2, middleY, rightX, middleY, lineMajor)
                    }
                }
                //テクニックマークの描画
                when (tech) {
                    Tech.SLUR_START -> { canvas.drawLine(right, top, right, bottom, pTech)
                    }
                    Tech.SLUR_END, Tech.H_UP_SLIDE_END, Tech.H_DOWN_SLIDE_END -> { canvas.drawLine(left, top, left, bottom, pTech)
                    }
                    Tech.H_UP_SLIDE_START -> { canvas.drawLine(right, top, right, bottom, pTech)
                        canvas.drawLine(leftX, middleY, rightX, middleY, lineMinor)
                    }
                    Tech.H_DOWN_SLIDE_START -> { canvas.drawLine(right, top, right, bottom, pTech)
                        canvas.drawLine(leftX, middleY, rightX, middleY, lineMajor)
                    }
                }

                //音域外（上・下）のマークの描画
                if (upper) {
                    canvas.drawLine(left, top, right, top, pTech)
                } else if (lower) {
                    canvas.drawLine(left, bottom, right, bottom, pTech)
                }
            }
        }

        //範囲指示長方形の描画
        if (drawFlag && !containFlag) {
            val top = qStartY // pixels upside the layout 上辺
            val bottom = qEndY // pixels underside the layout 底辺
            activity.seleNote = activity.dummyNote
            canvas.drawRect(vStartX, top + margin, vEndX, bottom - margin, pIn)
            canvas.drawRect(vStartX, top + margin, vEndX, bottom - margin, pInStrk)
        }
    }

    /**
     * Maps velocity 0..127 onto 255..0: velocity 64 gives 255 × (1 - 64 / 127) = 126.5, truncated
     * to 126.
     */
    private fun calColor(velo: Int): Int {
        return (255 * (1 - velo / 127f)).toInt()
    }

    /**  タッチで範囲指示  */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var checkX: Float // タッチ時のX座標
        var checkY: Float // タッチ時のY座標
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Taps in the label row are ignored; ACTION_MOVE and ACTION_UP are not handled, so
                // the gesture is two separate taps.
                if (event.y < lastY) {
                    if (!drawFlag) {//ドラッグ開始していない場合
                        drawFlag = true //ドラッグ開始
                        checkX = event.x //タッチ時のX座標
                        checkY = event.y//タッチ時のY座標
                        // contains also stores the hit note in activity.seleNote, which the editor
                        // and onDraw's highlight read.
                        containFlag = contains(checkX, checkY)
                        if (containFlag && !activity.noteEdit.editorFlag) {
                            activity.noteEdit.openEditor()
                        } else {
                            //四角の描画
                            qStartX = checkX - checkX % widthUnit
                            qEndX = qStartX + widthUnit
                            vStartX = qStartX //四角の左端の座標
                            vEndX = qEndX //四角の右端の座標
                            qStartY = checkY - checkY % unitHeight//四角の位置の決定
                            qEndY = qStartY + unitHeight //四角の位置の決定
                            if (activity.swing > 0) {
                                val swingTick = (minTick / 2 *  //スイング分のpixels
                                                 activity.swing / 100 * pxPerTick).toLong()
                                // slotInBeat is taken at the slot's midpoint so float error at the
                                // edge cannot push it into the next slot.
                                val slotInBeat = ((qStartX + (qEndX - qStartX) / 2) / widthUnit % activity.subdivision).toInt()//四角の始点・終点のticks
                                if (activity.subdivision == Subdivision.eight || activity.subdivision == Subdivision.sixteen) {
                                    // On-beat slots 0 and 2 stretch the right edge by the swing
                                    // shift; off-beat slots 1 and 3 move the left edge instead,
                                    // matching the shifted grid lines.
                                    when (slotInBeat) {
                                        0, 2 -> {
                                            vEndX = qStartX + swingTick //四角の右端の座標
                                            vEndX += widthUnit //四角の右端座標
                                        }
                                        1, 3 -> vStartX = qStartX + swingTick
                                    }
                                }
                            }//四角のstartXの座標
                        }
                    } else { //ドラッグ終了
                        // Second tap: ends the gesture whether or not a note is written.
                        drawFlag = false
                        checkX = event.x //タッチした際のX座標
                        // A second tap at or left of the start writes nothing, so a note always
                        // spans at least one slot.
                        if (qStartX < checkX) {//四角の開始点以降を指定の場合（音の長さが0以上）
                            // The end snaps to the right edge of the tapped slot, so that slot is
                            // included: start at slot 2 and a second tap in slot 4 gives 3 slots
                            // of minTick ticks.
                            qEndX = checkX - checkX % widthUnit + widthUnit
                            qEndY = qStartY + unitHeight //四角の位置の決定
                            //音データの作成
                            val interval = activity.beatNum.toFloat() * activity.subdivision * widthUnit //小節区切り

                            val beatWidth = widthUnit * activity.subdivision //1拍分のpixels

                            // Slot index within the beat, rounded to one decimal before truncating
                            // so a float like 2.9999 is not read as 2; e.g. qStartX = 3 ×
                            // widthUnit with subdivision 4 gives 3 × minTick.
                            val ticks = (Math.round((qStartX % beatWidth / widthUnit).toDouble() * 10.0) / 10.0).toInt() * minTick //拍内の開始tick

                            val indexDegree = (qStartY / unitHeight).toInt() //音高表示の順番（何番目か）
                            var freq = activity.noteName.degreeList[indexDegree].degree // 周波数
                            val tempOctave = activity.noteName.degreeList[indexDegree].octave // オクターブ
                            val duration = ((qEndX - qStartX) / widthUnit * minTick).toInt() // 音の長さ

                            // Bar and beat are 1-based, derived from how many bar widths and beat
                            // widths fit before qStartX.
                            val timeChaser = BarChaser((qStartX / interval).toInt() + 1,
                                    (qStartX % interval / beatWidth).toInt() + 1, ticks) // 3つの指針
                            //インターフェースの更新
                            val newSparse = activity.samplePattern.get(timeChaser) ?: SparseArray<PlayInfor>() //既存のデータを取得
                            //既存の周波数と比較し、同じ周波数でオクターブが異なる場合は周波数をずらす
                            if (freq < 1000 && newSparse.get(freq) != null) {//周波数が既存の場合
                                if (newSparse.get(freq).octave != tempOctave) {
                                    if (freq >= 0) freq += 200 else freq -= 200
                                }
                            }
                            var basicTech = activity.basicTech
                            // Pedal entries always use the pedal-sustain technique regardless of
                            // the default.
                            if (freq == Degree.PEDAL) basicTech = Tech.PEDAL_SUSTAIN
                            newSparse.put(freq, PlayInfor(activity.basicVelo, duration,
                                    activity.basicStart, activity.basicEnd, basicTech, tempOctave))
                            // Writing the SparseArray back registers a newly created one; an
                            // existing one was already updated in place.
                            if (newSparse.size() > 0) activity.samplePattern.put(timeChaser, newSparse)
                            // Moves the box origin off-screen so a later first tap starts from a
                            // clean state.
                            qStartX = -10f //四角の左端の座標
                            vStartX = qStartX //四角の左端の座標
                            qStartY = qStartX //四角の上端の座標
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> drawFlag = false
        }
        // Consuming every event keeps later ACTION_DOWN and ACTION_CANCEL events coming to this
        // view.
        return true
    }

    /**
     * Hit-tests stored notes using the unswung x span; the first note whose row and span contain
     * the point is selected and the search stops.
     */
    private fun contains(checkX: Float, checkY: Float): Boolean {
        val checkLevel = (checkY / unitHeight).toInt() //タッチされた音高の順番
        for ((key, value) in activity.samplePattern) { //小節ごとのループ・小節番号は有効
            val bar = key.bar // 小節番号
            val beat = key.beat // 拍番号
            val tick = key.tick // 拍の中のtick
            for (i in 0 until value.size()) { //キーごと（小節ごと）の音内容のループ
                val freq = value.keyAt(i)
                val order = findLineNumber(value.valueAt(i).octave, freq)[0] as Int
                if (checkLevel == order) { //音高の段が一致した際の処理
                    val duration = value.get(freq).duration
                    val start = value.get(freq).start //音の始点遅れ
                    val end = value.get(freq).end //音の終点遅れ
                    val left = ((bar - 1) * activity.beatNum * activity.subdivision + (beat - 1) * activity.subdivision) * widthUnit + (tick + start) * pxPerTick
                    val right = left + (duration + end) * pxPerTick //四角の終点のx座標
                    if (checkX >= left && checkX < right) {
                        activity.seleNote = arrayOf(key, freq, value.get(freq))
                        return true
                    }
                }
            }
        }
        return false
    }

    /** 周波数から対応するデータベースの列番号を特定
     * 同じ周波数として、近いオクターブの写像に変更
     * ならない場合は、Booleanでアッパーlimit, ロワーlimitを適用する */
    private fun findLineNumber(octave: Int, freq: Int): Array<Any?> {
        // Defaults: row -1 and neither out-of-range flag, returned when no row matches.
        var result = arrayOf<Any?>(-1, false, false) // 写像結果
        var order: Int // freq抜き出し順
        // Frequencies below 1000 are first normalised by the activity, then matched by degree and
        // octave against the rows from top to bottom.
        if (freq < 1000) { //通常（写像処理）
            val convertFreq = activity.generalizeDegreeOctave(freq, octave) // 仮想周波数
            val degree = convertFreq[0] // 周波数
            val tempOctave = convertFreq[1] // オクターブ
            order = 0
            for (column in activity.noteName.degreeList) {
                if (degree == column.degree) { //音高が一致
                    // The first row with the same degree and a lower or equal octave wins; a lower
                    // row octave means the note sits above the table's range.
                    if (tempOctave > column.octave) { //符号のあるcolumnのひとつ上のオクターブの場合
                        result[0] = order
                        result[1] = true
                        break
                    } else if (tempOctave == column.octave) { //符号のあるcolumnの場合
                        result[0] = order
                        break
                    }
                }
                order++
            }
            //音域より下のオクターブの場合
            if (result[0] == -1) {
                order = 0
                for (column in activity.noteName.degreeList.reversed()) { //下の配列から確認
                    if (degree == column.degree && tempOctave < column.octave) { //符号のあるcolumnのひとつ下のオクターブの場合
                        result[0] = activity.noteName.degreeList.size - order - 1
                        result[2] = true
                        break
                    }
                    order++
                }
            }
        } else {
            // Frequencies of 1000 and above are matched only by exact degree and never get
            // out-of-range flags.
            order = 0
            for (column in activity.noteName.degreeList) { //freqとnameリストの左端が一致する時
                if (freq == column.degree) {
                    result[0] = order
                    break
                }
                order++
            }
        }
        return result
    }

    //周波数が機能和音に相当するかを判定
    private fun checkFunctional(degree: Int, tech: Int): Boolean {
        // Syncopation counts as functional for any frequency; otherwise only absolute values
        // 100..199 and 300..399 below 1000 do, which keeps the ±200 octave shift inside the same
        // test.
        if (tech == Tech.SYNCOPATION) return true
        return if (degree >= 1000) false else Math.abs(degree) in (100..199) || Math.abs(degree) in (300..399)
    }

    //順番から拍子記号を取得
    private fun getSign(order: Int): String {
        var sign = ""
        val amari = order % activity.subdivision

        pBeatText.color = text //テキストの色
        if (activity.subdivision == Subdivision.eight) {
            when (amari) {
                0 -> {
                    // Beat number within its bar: with subdivision 2 and beatNum 4, order 10 gives
                    // 10 / 2 + 1 - 10 / 8 × 4 = 2; at order 8 it is 1, so the bar number 8 / 8 + 1
                    // = 2 is shown instead.
                    var j = order / activity.subdivision + 1 - order / (activity.beatNum * activity.subdivision) * activity.beatNum
                    if (j == 1) {
                        j = order / (activity.beatNum * activity.subdivision) + 1
                        pBeatText.color = activity.indiColor
                    }
                    sign = j.toString()
                }
                1 -> sign = "+"
                else -> sign = ""
            }
        }
        if (activity.subdivision == Subdivision.eight_tri) {
            when (amari) {
                0 -> {
                    var j = order / activity.subdivision + 1 - order / (activity.beatNum * activity.subdivision) * activity.beatNum
                    if (j == 1) {
                        j = order / (activity.beatNum * activity.subdivision) + 1
                        pBeatText.color = activity.indiColor
                    }
                    sign = j.toString()
                }
                1 -> sign = "+"
                2 -> sign = "a"
                else -> sign = ""
            }
        }
        if (activity.subdivision == Subdivision.sixteen) {
            when (amari) {
                0 -> {
                    var j = order / activity.subdivision + 1 - order / (activity.beatNum * activity.subdivision) * activity.beatNum
                    if (j == 1) {
                        j = order / (activity.beatNum * activity.subdivision) + 1
                        pBeatText.color = activity.indiColor
                    }
                    sign = j.toString()
                }
                1 -> sign = "e"
                2 -> sign = "+"
                3 -> sign = "a"
                else -> sign = ""
            }
        }
        if (activity.subdivision == Subdivision.sixteen_tri) {
            when (amari) {
                0 -> {
                    var j = order / activity.subdivision + 1 - order / (activity.beatNum * activity.subdivision) * activity.beatNum
                    if (j == 1) {
                        j = order / (activity.beatNum * activity.subdivision) + 1
                        pBeatText.color = activity.indiColor
                    }
                    sign = j.toString()
                }
                1 -> sign = "e"
                2 -> sign = "a"
                3 -> sign = "+"
                4 -> sign = "e"
                5 -> sign = "a"
                else -> sign = ""
            }
        }
        return sign
    }

    //    再生ごとの処理
    /** MIDI再生時、音に合わせた拍子をインジケータに表示
     * @param barChaser 現在の3つの指針  */
    fun indicatorRoll(barChaser: BarChaser) {
        // Handler() binds to the calling thread's looper; the delay from Timing keeps the cursor
        // in step with audible output.
        Handler().postDelayed({
            val bar = barChaser.bar
            val beat = barChaser.beat
            val tick = barChaser.tick
            val rollTick: Long
            if (activity.isRunning) {
                // Absolute tick from the 1-based pointers: bar 2, beat 3, tick 0 with beatNum 4
                // gives ((1 × 4 + 2) × RESOLUTION).
                rollTick = ((((bar - 1) * activity.beatNum + (beat - 1)) * Timing.RESOLUTION) + tick).toLong()//インジケータカーソル
            } else {
                rollTick = 0
            }                    //インジケータを0に戻す
            indiTick = rollTick
        }, Timing.indicatorDelayMillis())//遅延後にインジケータ位置を更新
    }

    //    再描画処理
    private var updateView = false

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the 100 ms redraw loop; it keeps running only while updateView stays true.
        updateView = true
        postDelayed(updateViewRunnable, 100)
    }

    private inner class UpdateViewRunnable : Runnable {

        override fun run() {
            // Redraws even on the run after detachment, then stops reposting once updateView is
            // false.
            invalidate()
            if (updateView) {
                postDelayed(this, 100)
            }
        }
    }

    public override fun onDetachedFromWindow() {
        // Clearing the flag ends the redraw loop after its next run.
        updateView = false
        super.onDetachedFromWindow()
    }
}
