/*
 * Door is a room part that finds its door graphics inside the room's context container and toggles
 * them open or closed on click. It also tints door parts to match the room light and holds actors
 * placed at the entry point. doAttach resolves hostMc, then updateDoors picks the day or night
 * container as currentMc, binds both click detectors and reapplies the open state through the two
 * DoorAnimation objects. A room light switch repeats updateDoors and then updateLight. The open
 * setter, updateLight and addActor all rely on doAttach having run first.
 */
package door

import house.DoorAnimation
import house.Room
import house.RoomPart
import kotlin.random.Random
import app.debug.Log
import app.street.man.Man
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.AtlasSprite
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil as DisplayObjectUtil
import rs.lib.mp.pixi.RsMotionEvent as InteractionEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rect
import sound.SoundSettings
import touch.ClickDetector
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/** Обычная дверь.
 * @property[hostMc] Контейнер, в который вложены контейнеры "door_day" и "door_night" (последнего может не быть).
 * При включённом свете в комнате показывается "door_night", иначе "door_day".
 */
class Door (
		room: Room,
		private val doorName: String = "door"// name of the door container inside the house container
) : RoomPart(room) {

	/**
	 * Set in doAttach to the child named doorName if one exists, otherwise to the context
	 * container itself.
	 */
	private lateinit var hostMc: DisplayObjectContainer
	/**
	 * Set to the day or night container that is currently shown; the main click detector is bound
	 * to it and actors are added to it.
	 */
	lateinit var currentMc: DisplayObjectContainer
		private set
	/**
	 * Back object of the door, clicking it toggles the door too.
	 */
	private var backMc: DisplayObject? = null

	/**
	 * Ignored after dispose and throws before attach; setting the same value does nothing, and any
	 * other value reapplies the door animations.
	 */
	var open:Boolean = false
		set(value) {
			if (isDisposed()) return
			if (!attached) throw IllegalStateException("Door is not attached")
			if (field == value) return
			field = value
			updateDoorAnims()
		}

	/**
	 * Set to true by placeActor; while it is true, clicks no longer toggle the door.
	 */
	var manPlaced:Boolean = false
	var attached:Boolean = false
		private set
	val mainDoorAnim = DoorAnimation()
	val leftDoorAnim = DoorAnimation()

	@JvmField
	var entryOffset: Int = 0
	lateinit var enterScreenPoint: Point

	lateinit var openSoundName:String
	lateinit var closeSoundName:String
	/**
	 * Computed once, from hostMc's size, on the first updateMainDoor call, and kept across later
	 * container switches.
	 */
	private var hitRect: rs.lib.mp.pixi.Rect? = null
	private val mainDoorClick = ClickDetector()
	private val backDoorClick = ClickDetector()

	private val tmpPoint = Point()
	/**
	 * Tracked so that doDetach can remove and dispose every actor added here.
	 */
	private val actors = ArrayList<LandscapeActor>()

	/**
	 * Both the front and back detectors share this listener, so either click flips the same state
	 * and plays the sound for the new value.
	 */
	private val clickListener: ClickDetector.Listener = object : ClickDetector.Listener {
		override fun onClick(e: InteractionEvent) {
			if (manPlaced) return
			val value = !open
			open = value
			playDoorSound(value)
		}
	}

	init {
		leftDoorAnim.setDirection(1)

		// The light listener is registered at construction, before attach, and is removed only in
		// dispose.
		room.light.onSwitch.add(::onRoomLightSwitch)
	}

	override fun doSetPlay(isPlay: Boolean) {
		mainDoorAnim.setPlay(isPlay)
		leftDoorAnim.setPlay(isPlay)
	}

	fun addActor(actor: LandscapeActor) {
		// Index 0 puts the actor below the children already in currentMc, so door parts draw over
		// it.
		currentMc.addChildAt(actor,  0)
		actors.add(actor)
	}

	override fun updateLight() {
		val lightOn = room.light.isOn
		// Matte parts always get colorTransform, while glass and the back object get
		// lightColorTransform only when the light is on.
		val matteColor = colorTransform
		val glassColor = if (lightOn) lightColorTransform else colorTransform

		val doorDayMc = currentMc
		var door = doorDayMc.getChildByNameOrNull("door")
		var leftDoor = doorDayMc.getChildByNameOrNull("door_left")
		var rightDoor = doorDayMc.getChildByNameOrNull("door_right")
		var topDoor = doorDayMc.getChildByNameOrNull("door_top")
		var glass: DisplayObject? = null

		if(door != null) {
			// A non-sprite part is treated as a container whose "body" gets the matte tint and
			// whose optional "glass" gets the glass tint.
			if (door !is AtlasSprite) {
				val mc = door as DisplayObjectContainer
				door = mc.getChildByNameOrNull("body")
				if (door != null) {
					glass = mc.getChildByNameOrNull("glass")
				}
			}
			if(door == null) {
				throw IllegalStateException("Required value was null.")
			}
			door.setColorTransform(matteColor)
			glass?.setColorTransform(glassColor)
		}

		// The frame is looked up first as "door_frame" in hostMc and then as "frame" in currentMc.
		var frame = hostMc.getChildByNameOrNull("door_frame") as AtlasSprite?
		if(frame == null) {
			frame = doorDayMc.getChildByNameOrNull("frame") as AtlasSprite?
		}
		frame?.setInteractive(false)

		if (leftDoor != null) {
			glass = null
			if (leftDoor !is AtlasSprite) {
				val mc = leftDoor as DisplayObjectContainer
				leftDoor = mc.getChildByNameOrNull("body")
				if (leftDoor != null) {
					glass = mc.getChildByNameOrNull("glass")
				}
			}
			if(leftDoor == null) {
				// Unlike the other parts, a left door without a body only logs and returns, so the
				// right, top, frame and back tints are skipped.
				Log.error("Door, body is null")
				return
			}
			leftDoor.setColorTransform(matteColor)
			glass?.setColorTransform(glassColor)
		}
		if (rightDoor != null) {
			glass = null
			if (rightDoor !is AtlasSprite) {
				val mc = rightDoor as DisplayObjectContainer
				rightDoor = mc.getChildByNameOrNull("body")
				if (rightDoor != null) {
					glass = mc.getChildByNameOrNull("glass")
				}
			}
			if(rightDoor == null) {
				throw IllegalStateException("Required value was null.")
			}
			rightDoor.setColorTransform(matteColor)
			glass?.setColorTransform(glassColor)
		}
		if (topDoor != null) {
			glass = null
			if (topDoor !is AtlasSprite) {
				val mc = topDoor as DisplayObjectContainer
				topDoor = mc.getChildByNameOrNull("body")
				if (topDoor != null) {
					glass = mc.getChildByNameOrNull("glass")
				}
			}
			if(topDoor == null) {
				throw IllegalStateException("Required value was null.")
			}
			topDoor.setColorTransform(matteColor)
			glass?.setColorTransform(glassColor)
		}
		frame?.setColorTransform(matteColor)
		backMc?.let {
			it.setColorTransform(glassColor)
		}
	}

	fun placeActor(man: Man) {
		// Removing the man from his current host first keeps him from being held by two hosts.
		if(man.getHost().hasActor(man)) {
			man.getHost().removeActor(man)
		}
		man.setWalkEnabled(false)
		man.getBody().setView("Front")
		val enterPos = tmpPoint
		// Random.nextFloat is in [0,1), so the shift lies in (-entryOffset, entryOffset]; for
		// example, x=100, offset=10 and r=0.2 give 100+20*0.3=106.
		enterPos.x = enterScreenPoint.x + 2 * entryOffset * (0.5f - Random.nextFloat())
		enterPos.y = enterScreenPoint.y
		// Converts through global space because the enter point is local to the house's
		// container, while he is added to currentMc.
		val globalPos = room.getContext().getContainer().localToGlobal(enterPos)
		val pos = currentMc.globalToLocal(globalPos)
		man.setWorldX(pos.x)
		man.setWorldY(pos.y)
		addActor(man)
		man.setDirection(4)
		manPlaced = true
		man.setInsideHouse(true)
		man.setSelectable(false)
	}

	override fun doAttach() {
		attached = true

		hostMc = room.getContext().getContainer()
		val child = hostMc.getChildByNameOrNull(doorName) as DisplayObjectContainer?
		if(child is DisplayObjectContainer) {
			hostMc = child
		}
		// This runs after attached is set, and updateMainDoor initializes currentMc here.
		updateDoors()
	}

	override fun doDetach() {
		attached = false
		if (mainDoorClick.isBound()) mainDoorClick.unbind()
		if (backMc != null) backDoorClick.unbind()
		backMc = null
		// Each pass takes the last element, and removeActor drops it from the list, so the list
		// drains from the end.
		for (i in actors.indices) {
			val actor = actors[actors.size - 1]
			if (actor.isDisposed) {
				Log.error("Door.dispose(), actor is disposed, actor=" + actor)
			}
			removeActor(actor)
			actor.dispose()
		}
	}

	override fun dispose() {
		room.light.onSwitch.remove(::onRoomLightSwitch)
		mainDoorAnim.dispose()
		leftDoorAnim.dispose()
		super.dispose()
	}

	private fun updateMainDoor(lightOn: Boolean) {
		var doorDayMc = (hostMc.getChildByNameOrNull("door_day") as DisplayObjectContainer?)
		// The day container is required, and error() throws if it is missing.
		doorDayMc ?: error("door_day is null, host.name=${hostMc.name}")
		val doorNightContainer = hostMc.getChildByNameOrNull("door_night") as DisplayObjectContainer?
		if(doorNightContainer != null) {
			doorDayMc.setVisible(!lightOn)
			doorNightContainer.setVisible(lightOn)
			if(lightOn) {
				doorDayMc = doorNightContainer
			}
		}
		// When the container is unchanged, rebinding and reapplying the animations are skipped.
		if(this::currentMc.isInitialized && currentMc === doorDayMc) {
			// skip update cause it is the same mc
			return
		}
		if(mainDoorClick.isBound()) {
			mainDoorClick.unbind()
		}
		currentMc = doorDayMc
		if(hitRect == null) {
			val minPos = Point()
			DisplayObjectUtil.getSize(hostMc, minPos)
			hitRect = rs.lib.mp.pixi.Rect(0f, 0f, minPos.x, minPos.y)
		}
		doorDayMc.setInteractive(true)
		mainDoorClick.bind(doorDayMc, clickListener)
		// The animations are reapplied so that the new container's door children match the current
		// open state.
		updateDoorAnims()
	}

	private fun updateBackDoor(lightOn: Boolean) {
		val contextContainer = room.getContext().getContainer()
		val n1 = doorName
		// Back objects are looked up in the context container, trying "_back" and then
		// "_back_day"; if neither exists, the method returns and backMc keeps its previous value.
		var backDayMc: DisplayObject? = contextContainer.getChildByNameOrNull(n1 + "_back") as DisplayObjectContainer?
		if(backDayMc == null) {
			backDayMc = contextContainer.getChildByNameOrNull(n1 + "_back_day") as DisplayObjectContainer?
		}
		if(backDayMc == null) {
			Log.error("door back not found, name=" + n1)
			return
		}
		// The night back object is required whenever a day back object was found.
		val backMcNight: DisplayObject = (contextContainer.getChildByNameOrNull("${n1}_back_night") as DisplayObjectContainer?
			?: throw IllegalStateException("Required value was null."))
		backDayMc.setVisible(!lightOn)
		backMcNight.setVisible(lightOn)
		val dest = if(lightOn) backMcNight else backDayMc

		if(backMc === dest) {
			return
		}
		if(backMc != null) {
			backDoorClick.unbind()
		}
		backMc = dest

		dest.setInteractive(true)
		backDoorClick.bind(
				dest, clickListener
		)
	}

	private fun updateDoors() {
		val lightOn = room.light.isOn
		updateMainDoor(lightOn)
		updateBackDoor(lightOn)
	}

	private fun updateDoorAnims() {
		val doorDayMc = currentMc
		var door = doorDayMc.getChildByNameOrNull("door")
		val leftDoor = doorDayMc.getChildByNameOrNull("door_left")
		val rightDoor = doorDayMc.getChildByNameOrNull("door_right")
		// "door_right" takes priority over "door" as the target of mainDoorAnim.
		if(rightDoor != null) {
			door = rightDoor
		}
		if(door != null) {
			mainDoorAnim.setTarget(door)
			if(open) {
				mainDoorAnim.open()
			} else {
				mainDoorAnim.close()
			}
		}
		if(leftDoor != null) {
			leftDoorAnim.setTarget(leftDoor)
			if(open) {
				leftDoorAnim.open()
			} else {
				leftDoorAnim.close()
			}
		}
	}

	fun removeActor(actor: LandscapeActor) {
		val parent = actor.parent
		if (parent != null) {
			parent.removeChild(actor)
		}
		actors.remove(actor)
	}

	private fun playDoorSound(open:Boolean) {
		val mySoundManager = room.getContext().getLandscape().getSoundManager()
		if(mySoundManager == null) {
			return
		}
		val name = if(open) openSoundName else closeSoundName
		val relX = enterScreenPoint.x
		val mc = room.getContext().getView()
		val width = mc.getWidth()
		// Maps enterScreenPoint.x onto [-1, 1] across the view width; with width 600, x=0 gives
		// -1, x=300 gives 0 and x=600 gives 1.
		val pan = relX / width * 2 - 1
		val volume = 0.1f
		val effectVolume = SoundSettings.instance.getEffectsVolume()
		// The fixed 0.1 is scaled by the user's effects volume; for example, an effects volume of
		// 0.5 gives 0.05.
		val totalVolume = volume * effectVolume
		mySoundManager.playSound("yolib/${name}", totalVolume, pan)
	}

	private fun onRoomLightSwitch(e: Event) {
		// Containers are switched before tinting so that updateLight colors the newly current
		// container.
		updateDoors()
		updateLight()
	}

}
