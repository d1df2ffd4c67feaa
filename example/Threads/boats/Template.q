?g = geometry(wkt)
:boat_?id a :Boat ; :name "?name" ; :geometry ?g .
