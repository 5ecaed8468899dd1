#version 450

// Built-in example: darkens each source line towards its edges, as a CRT's gaps between
// scanlines do.

layout(push_constant) uniform Push
{
	vec4 SourceSize;
	float SCANLINE_DARKEN;
} params;

#pragma parameter SCANLINE_DARKEN "Scanline darkness" 0.35 0.0 1.0 0.05

layout(std140, set = 0, binding = 0) uniform UBO
{
	mat4 MVP;
} global;

#pragma stage vertex
layout(location = 0) in vec4 Position;
layout(location = 1) in vec2 TexCoord;
layout(location = 0) out vec2 vTexCoord;

void main()
{
	gl_Position = global.MVP * Position;
	vTexCoord = TexCoord;
}

#pragma stage fragment
layout(location = 0) in vec2 vTexCoord;
layout(location = 0) out vec4 FragColor;
layout(set = 0, binding = 2) uniform sampler2D Source;

void main()
{
	vec3 colour = texture(Source, vTexCoord).rgb;
	// 0 in the middle of a source line, 1 at its edges.
	float edge = abs(fract(vTexCoord.y * params.SourceSize.y) - 0.5) * 2.0;
	FragColor = vec4(colour * (1.0 - params.SCANLINE_DARKEN * edge * edge), 1.0);
}
