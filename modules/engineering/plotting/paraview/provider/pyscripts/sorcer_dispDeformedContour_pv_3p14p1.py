# pvpython template filled in by ParaViewProviderImpl: the legacy VTK file warped by a point vector
# (times the scale factor) and coloured by one component or the magnitude of that vector, saved as a PNG.
import os, sys
from paraview.simple import *

data_file = "Sorcer_DataFile"
array_name = "Sorcer_DataArrayName"
vector_mode = "Sorcer_VectorMode"
vector_component = int("Sorcer_Vec_Component")
units = "Sorcer_units"
attribute_name = "Sorcer_AttributeName"
case_title = "Sorcer_CaseDescription"
png_file = "Sorcer_PNGFileName"
scale_factor = float("Sorcer_ScaleFactor")
plot_view = "#Sorcer_View"

if not os.path.isfile(data_file):
    sys.exit("no data file " + data_file)
reader = LegacyVTKReader(FileNames=[data_file])
reader.UpdatePipeline()
if array_name not in reader.PointData.keys():
    sys.exit("no point vector " + array_name + " in " + data_file)

warp = WarpByVector(Input=reader)
warp.Vectors = ['POINTS', array_name]
warp.ScaleFactor = scale_factor

view = CreateView('RenderView')
view.ViewSize = [800, 600]
shown = Show(warp, view)
shown.SetRepresentationType('Surface With Edges')
ColorBy(shown, ('POINTS', array_name))
lut = GetColorTransferFunction(array_name)
if vector_mode == 'Magnitude' or vector_component > 2:
    lut.VectorMode = 'Magnitude'
else:
    lut.VectorMode = 'Component'
    lut.VectorComponent = vector_component
shown.RescaleTransferFunctionToDataRange(False, True)
shown.SetScalarBarVisibility(view, True)
bar = GetScalarBar(lut, view)
bar.Title = attribute_name + " [" + units + "]"

title = Text(Text=case_title)
title_shown = Show(title, view)
title_shown.WindowLocation = 'Upper Center'

# view direction (from the focal point to the camera) and up vector; anything else is an isometric view
views = {'+X': ([1, 0, 0], [0, 0, 1]), '-X': ([-1, 0, 0], [0, 0, 1]), '+Y': ([0, 1, 0], [0, 0, 1]),
         '-Y': ([0, -1, 0], [0, 0, 1]), '+Z': ([0, 0, 1], [0, 1, 0]), '-Z': ([0, 0, -1], [0, 1, 0])}
direction, up = views.get(plot_view.strip().upper(), ([1, -1, 1], [0, 0, 1]))
view.CameraFocalPoint = [0.0, 0.0, 0.0]
view.CameraPosition = direction
view.CameraViewUp = up
view.ResetCamera()

SaveScreenshot(png_file, view, ImageResolution=[800, 600])
