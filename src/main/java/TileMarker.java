/**
 * Zeroes column 6 of a live row and, when its x and y in columns 1 and 2 lie inside the map, sets
 * that tile in layer 3 to 1.
 */
final class TileMarker extends Creature {
    public final void clearPlacement(int index, MapScene map) {
        if (index >= count) {
            return;
        }
        entries[index][6] = 0;
        if (entries[index][1] >= map.mapWidth || entries[index][2] >= map.mapHeight) {
            return;
        }
        map.tileMap[3][entries[index][2]][entries[index][1]] = 1;
    }
}
