/*
 * Assigns each friend a display position so that markers close together do not sit on top of each
 * other. updateLocation projects each friend's longitude and latitude to planar coordinates and
 * compares them with the positions already placed in the shared offset map. When a placed friend
 * lies within 9 units, performOffsetLocation moves the friend to a free point on a staggered grid
 * of 14-unit cells, searching ring by ring outward. The map passed to updateLocation is also kept
 * in offsetLocations, so entries placed earlier in the same pass block later ones. toLonLat
 * inverts the projection so that moved points get matching latitude and longitude.
 */
package com.here.chat.logic.manager

import com.here.chat.common.hereapi.bean.FriendLocation
import com.here.chat.common.hereapi.bean.LocationType
import com.here.chat.common.hereapi.bean.XyPoint
import com.here.chat.util.selectKth
import com.daltavia.utils.DaltaviaLog
import com.daltavia.utils.Stopwatch

class LocationOffsetHelper {

    private var offsetLocations = hashMapOf<String, FriendLocation>()

    companion object {
        // Inverse of the projection in updateLocation: it undoes the x offset and radius scaling
        // for longitude, and the 1.25 and 0.4 factors for latitude, then converts radians to
        // degrees.
        private fun toLonLat(point: XyPoint): LonLat {
            val MercatorX_lon = 20047671.395023607
            val MercatorY_lat = 10023835.697511803
            val R_earth = 6381372.0
            val R_a = 4358189.433700784
            val lon = (point.xCoord - MercatorX_lon) / R_earth
            val lat = (Math.atan(Math.exp(((MercatorY_lat - point.yCoord) / R_a) / 1.25)) - Math.PI / 4) / 0.4
            return LonLat(lon * 180 / Math.PI, lat * 180 / Math.PI) //lon,lat (lambda, phi)
        }

        private fun euclideanDistance(a: XyPoint, b: XyPoint): Double {
            val x = Math.abs(a.xCoord - b.xCoord)
            val y = Math.abs(a.yCoord - b.yCoord)
            return Math.sqrt(x * x + y * y)
        }

        // Adds the point when at least one of its coordinates is non-negative.
        private fun addIfInBounds(list: ArrayList<XyPoint>, point: XyPoint) {
            if (point.xCoord >= 0 || point.yCoord >= 0) {
                list.add(point)
            }
        }

        fun distance(a: XyPoint, b: XyPoint) = euclideanDistance(a, b)
    }

    private val distanceThreshold = 10 //十米內的定義
    private val gridWidth = 14
    private val gridHeight = 14


    /**
     * 把好友的新位置寫入 offsetLocation，若附近已有好友位置，则进行校准
     */
    @Synchronized
    fun updateLocation(newLocation: HashMap<String, FriendLocation>, offsetLocation: HashMap<String, FriendLocation>) {
        val stopwatch = Stopwatch()
        stopwatch.restart()
        // Replaces the field with the caller's map, so performOffsetLocation checks against
        // entries written earlier in this same loop.
        offsetLocations = offsetLocation
        //從小到大排序
        for (uid in newLocation.keys.sorted()) {
            val friendLocation = newLocation[uid]!!
            // Projects degrees to planar coordinates only when none are cached; later distance
            // checks and grid snapping work in these units.
            if (friendLocation.xyPoint == null) {
                val R_earth = 6381372.0
                val R_a = 4358189.433700784
                val MercatorX_lon = 20047671.395023607
                val MercatorY_lat = 10023835.697511803

                val lon = friendLocation.longitude
                val lat = friendLocation.latitude

                val lat1 = lon * Math.PI / 180
                val lng1 = 1.25 * Math.log(Math.tan(lat * Math.PI / 180 * 0.4 + Math.PI / 4))
                val x_mercator = R_earth * lat1 + MercatorX_lon
                val y_mercator = -R_a * lng1 + MercatorY_lat
                friendLocation.xyPoint = XyPoint(x_mercator, y_mercator)

            }
            //判断该位置是否需要校准
            if (FriendManager.isFriend(uid) && friendLocation.getLocationType() != LocationType.INVALID) {
                // This result can include the uid's own previously placed entry, which is removed
                // and rechecked below.
                val nearbyLocations = getNearbyLocations(friendLocation.xyPoint!!, offsetLocation)
                val noOffsetLocation: FriendLocation
                if (nearbyLocations.isNotEmpty()) { //附近十米內有好友位置，进行校准
                    val oldLocation: FriendLocation? = if (offsetLocation.containsKey(uid)) offsetLocation.remove(uid) else null
                    if (oldLocation != null) { //如果原先有值
                        // If the only nearby entry was the friend's own old position, the new raw
                        // position is stored unmoved.
                        if (getNearbyLocations(friendLocation.xyPoint!!, offsetLocation).isEmpty()) {
                            offsetLocation[uid] = friendLocation
                            continue
                        }

                        // A move of at most 10 units keeps the old displayed latitude and
                        // longitude, but the new xyPoint is stored with them.
                        if (distance(oldLocation.xyPoint!!, friendLocation.xyPoint!!) <= distanceThreshold) {
                            friendLocation.latitude = oldLocation.latitude
                            friendLocation.longitude = oldLocation.longitude
                            offsetLocation[uid] = friendLocation
                            continue
                        }
                        noOffsetLocation = friendLocation
                    } else {
                        noOffsetLocation = friendLocation
                    }
                } else {
                    offsetLocation[uid] = friendLocation
                    continue
                }

                // Reached when another friend is near and either there was no earlier entry or the
                // friend moved more than 10 units.
                offsetLocation[uid] = performOffsetLocation(noOffsetLocation)
            } else {
                DaltaviaLog.debug(
                        "LocationOffsetHelper",
                        "updateLocation invalid location is friend = ${FriendManager.isFriend(uid)}," +
                                " uid = $uid , nickName = ${FriendManager.getFriendBean(uid)?.nickName}"
                )
            }
        }
        stopwatch.logElapsed("LocationOffsetHelper", "updateLocation Thread = ${Thread.currentThread()}", false)

    }

    /**
     * 在就近格子及其周圍一圈圈的格子中，選出附近沒有好友位置且離原位置最近的點
     */
    private fun performOffsetLocation(location: FriendLocation): FriendLocation {
        val nearGridPoint = XyPoint(0.0, 0.0) //就近格子對應的坐標點

        val kxyDouble = location.xyPoint!!
        // Snaps y to the nearest multiple of 14: y=110 gives remainder 12, which is at least 7, so
        // it becomes 112; y=100 gives remainder 2, so it becomes 98.
        val xm = kxyDouble.yCoord.toInt() % gridHeight
        if (xm >= gridHeight / 2) {
            nearGridPoint.yCoord = (kxyDouble.yCoord.toInt() - xm + gridHeight).toDouble()
        } else {
            nearGridPoint.yCoord = (kxyDouble.yCoord.toInt() - xm).toDouble()
        }

        val ym = kxyDouble.xCoord.toInt() % gridWidth
        // Odd rows (y/14 odd) are shifted half a cell in x; even rows round x to the nearest
        // multiple of 14, e.g. x=50 has remainder 8 and becomes 56.
        if ((nearGridPoint.yCoord.toInt() / gridHeight) % 2 == 1) {//奇數行
            nearGridPoint.xCoord = (kxyDouble.xCoord.toInt() - ym + gridHeight / 2).toDouble()
        } else if (ym >= gridWidth / 2) {
            nearGridPoint.xCoord = (kxyDouble.xCoord.toInt() - ym + gridHeight).toDouble()
        } else {
            nearGridPoint.xCoord = (kxyDouble.xCoord.toInt() - ym).toDouble()
        }
        // Negative snapped coordinates are clamped to 0.
        if (nearGridPoint.yCoord < 0) {
            nearGridPoint.yCoord = 0.0
        }
        if (nearGridPoint.xCoord < 0) {
            nearGridPoint.xCoord = 0.0
        }

        // Works on a copy, so the caller's location keeps its original coordinates.
        val resultLocation = location.copy()

        //如果依據就图网格坐標點 nearGridPoint 判断，附近十米內有没有好友位置,若没有，则用nearGridPoint作位置
        val nearbyLoc = getNearbyLocations(nearGridPoint, offsetLocations)
        if (nearbyLoc.isEmpty()) {
            DaltaviaLog.debug("LocationOffsetHelper", "performOffsetLocation use nearGridPoint")
            resultLocation.xyPoint = nearGridPoint
            val lonLat = toLonLat(nearGridPoint)
            resultLocation.latitude = lonLat.lat
            resultLocation.longitude = lonLat.lon
            return resultLocation
        }

        // Ring k starts at (cx-7k, cy-14k) and walks six edges, producing 6k points. For k=1 these
        // are (cx-7,cy-14), (cx-14,cy), (cx-7,cy+14), (cx+7,cy+14), (cx+14,cy) and (cx+7,cy-14).
        var nextHierachy = 1
        var remainList: MutableList<XyPoint>
        var isFind = false
        while (!isFind) {
            val list = ArrayList<XyPoint>()
            var x = XyPoint(nearGridPoint.xCoord - nextHierachy * gridWidth / 2, nearGridPoint.yCoord - nextHierachy * gridHeight)
            addIfInBounds(list, x)
            if (nextHierachy > 0) {
                for (i in 1..nextHierachy) {
                    x = XyPoint(x.xCoord - gridWidth / 2, x.yCoord + gridHeight)
                    addIfInBounds(list, x)
                }
            }

            if (nextHierachy > 0) {
                for (i in 1..nextHierachy) {
                    x = XyPoint(x.xCoord + gridWidth / 2, x.yCoord + gridHeight)
                    addIfInBounds(list, x)
                }
            }
            if (nextHierachy > 0) {
                for (i in 1..nextHierachy) {
                    x = XyPoint(x.xCoord + gridWidth, x.yCoord)
                    addIfInBounds(list, x)
                }
            }

            if (nextHierachy > 0) {
                for (i in 1..nextHierachy) {
                    x = XyPoint(x.xCoord + gridWidth / 2, x.yCoord - gridHeight)
                    addIfInBounds(list, x)
                }
            }

            if (nextHierachy > 0) {
                for (i in 1..nextHierachy) {
                    x = XyPoint(x.xCoord - gridWidth / 2, x.yCoord - gridHeight)
                    addIfInBounds(list, x)
                }
            }
            // The last edge stops one step short, because the next step would land back on the
            // ring's starting point.
            if (nextHierachy > 1) {
                for (i in 1 until nextHierachy) {
                    x = XyPoint(x.xCoord - gridWidth, x.yCoord)
                    addIfInBounds(list, x)
                }
            }

            DaltaviaLog.debug("LocationOffsetHelper", "performOffsetLocation nearGridPoint :x = ${nearGridPoint.xCoord} , y = ${nearGridPoint.yCoord}")
            DaltaviaLog.debug("LocationOffsetHelper", "performOffsetLocation getAroundPoint uid = ${location.uid}, hierarchy = $nextHierachy,${list.forEach {
                DaltaviaLog.debug("LocationOffsetHelper", "x = ${it.xCoord} , y = ${it.yCoord}")
            }} ")
            //过滤记录，若网格没有好友点，则为备选点
            remainList = list.filter {
                getNearbyLocations(it, offsetLocations).isEmpty()
            }.toMutableList()
            DaltaviaLog.debug("LocationOffsetHelper", "performOffsetLocation remainList ${remainList.size}")

            //离好友位置最近的点
            val nearestPoint = remainList.selectKth(1) { item1, item2 ->
                distance(location.xyPoint!!, item1).compareTo(distance(location.xyPoint!!, item2))
            }.firstOrNull()
            if (nearestPoint != null) {
                isFind = true
                DaltaviaLog.debug("LocationOffsetHelper", "select point :x = ${nearestPoint.xCoord} , y = ${nearestPoint.yCoord}")
                DaltaviaLog.debug("LocationOffsetHelper", "location point :x = ${location.xyPoint!!.xCoord} , y = ${location.xyPoint!!.yCoord}")

                resultLocation.xyPoint = nearestPoint
                val temp = toLonLat(resultLocation.xyPoint!!)
                resultLocation.latitude = temp.lat
                resultLocation.longitude = temp.lon
            }
            // With no free point on this ring, the search widens to the next ring.
            nextHierachy += 1
        }
        return resultLocation
    }

    /**
     * Returns the entries whose xyPoint is within distanceThreshold-1, that is 9 units, of the
     * point. Every entry in the map must already have an xyPoint.
     */
    private fun getNearbyLocations(point: XyPoint, map: HashMap<String, FriendLocation>): HashMap<String, FriendLocation> {
        return map.filterTo(HashMap<String, FriendLocation>()) {
            euclideanDistance(point, it.value.xyPoint!!) <= distanceThreshold - 1
        }
    }
}
